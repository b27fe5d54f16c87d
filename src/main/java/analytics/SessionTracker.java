package analytics;

/** A session tracker; none is part of this app. */
public interface SessionTracker
{
}
