package stubs;

/**
 * Controls of the engine stand-in (stubs/engine/amt_engine.c): what it was told, and the seconds
 * it asks to run in the background. The app loads the library; these natives bind to it then.
 */
public final class EngineStandIn
{
	private EngineStandIn()
	{
	}

	/** Every call the engine got since the last clearReports, a line each. */
	public static native String reports();

	public static native void clearReports();

	public static native void setBackgroundSeconds(int seconds);
}
