package natives;

/** Loads native code ahead of the engine library; this app has none. */
public interface NativeLoader
{
	void load();

	void release();
}
