package stubs;

/**
 * Controls of the engine stand-in (stubs/engine/amt_engine.c): what it was told, and the seconds
 * it asks to run in the background. The library is the one the app loads.
 */
public final class EngineStandIn
{
	static
	{
		System.loadLibrary("amt");
	}

	private EngineStandIn()
	{
	}

	/** Every call the engine got since the last clearReports, a line each. */
	public static native String reports();

	public static native void clearReports();

	public static native void setBackgroundSeconds(int seconds);
}
