package core;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The start-up queue. Tasks run one after another in the order they were added: plain tasks on
 * the UI thread, background tasks on a thread of their own; an async task holds the queue until
 * completeTask is called. Once cancelled, no further task runs.
 */
public class TaskQueue
{
	private static class Task
	{
		final Runnable runnable;
		final long delayMs;
		final boolean async;
		final boolean background;

		Task(Runnable runnable, long delayMs, boolean async, boolean background)
		{
			this.runnable = runnable;
			this.delayMs = delayMs;
			this.async = async;
			this.background = background;
		}
	}

	private final ArrayList<Task> tasks = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AtomicBoolean waiting = new AtomicBoolean(false);
	private volatile boolean cancelled = false;
	private int next = 0;

	public void add(Runnable task)
	{
		tasks.add(new Task(task, 0L, false, false));
	}

	public void addAsync(Runnable task, long delayMs, boolean inBackground)
	{
		tasks.add(new Task(task, delayMs, true, inBackground));
	}

	public void addBackground(Runnable task)
	{
		tasks.add(new Task(task, 0L, false, true));
	}

	public void addWaiting(Runnable task, long delayMs)
	{
		tasks.add(new Task(task, delayMs, false, true));
	}

	public void start(long delayMs)
	{
		handler.postDelayed(this::runNext, delayMs);
	}

	public void completeTask()
	{
		if (waiting.compareAndSet(true, false))
			handler.post(this::runNext);
	}

	public void cancel()
	{
		cancelled = true;
		waiting.set(false);
	}

	private void runNext()
	{
		if (cancelled || (next >= tasks.size()))
			return;
		Task task = tasks.get(next++);
		if (task.async)
			waiting.set(true);
		Runnable run = () -> {
			if (cancelled)
				return;
			task.runnable.run();
			if (!task.async)
				handler.post(this::runNext);
		};
		if (task.background)
		{
			Thread thread = new Thread(() -> {
				try
				{
					Thread.sleep(task.delayMs);
				}
				catch (InterruptedException e)
				{
					return;
				}
				run.run();
			}, "TaskQueue");
			thread.start();
		}
		else
		{
			handler.postDelayed(run, task.delayMs);
		}
	}
}
