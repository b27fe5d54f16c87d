package lifecycle;

/** An activity helper; none is part of this app. */
public interface ActivityHelper
{
}
