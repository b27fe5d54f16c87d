package platform;

/** A platform service helper; none is part of this app. */
public interface PlatformHelper
{
}
