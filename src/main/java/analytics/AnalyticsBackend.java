package analytics;

/** An analytics backend; the engine's analytics calls name one by its type's ordinal. */
public interface AnalyticsBackend
{
	enum Type
	{
		Firebase
	}
}
