package core;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.evriren.AMTRoot;
import com.evriren.AmtActivity;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's view. Its GL thread is the game thread: queueEvent runs engine calls there, and
 * each frame lets the engine process.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer
{
	public final AmtActivity activity;
	public volatile boolean ready = false;

	public GameView(AmtActivity activity)
	{
		super(activity);
		this.activity = activity;
		setEGLContextClientVersion(2);
		setRenderer(this);
	}

	/** Starts the engine on the game thread; once it runs, the loading views go. */
	public void setReadyToStart()
	{
		queueEvent(() -> {
			activity.startNativeEngine();
			if (activity.isShuttingDown())
				return;
			activity.markLoaded();
			ready = true;
			activity.scheduleRemoveLoadingViews();
		});
	}

	public boolean isReady()
	{
		return ready;
	}

	public boolean isTouchable()
	{
		return ready;
	}

	public boolean handleTouch(MotionEvent event)
	{
		if (!isTouchable())
			return false;
		int action = event.getActionMasked();
		float x = event.getX();
		float y = event.getY();
		queueEvent(() -> AMTRoot.onTouch(action, x, y));
		return true;
	}

	/** Stops the engine's frames and runs onShutdown on the game thread. */
	public void shutdown(Runnable onShutdown)
	{
		queueEvent(() -> {
			ready = false;
			onShutdown.run();
		});
	}

	public void release()
	{
		ready = false;
		onPause();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		if (ready)
			AMTRoot.process();
	}
}
