package extras;

/** An optional helper; none is part of this app. */
public interface ExtraHelper
{
}
