package analytics;

/** An event tracker; none is part of this app. */
public interface EventTracker
{
}
