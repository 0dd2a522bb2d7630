package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs runInBackground off the main thread and hands its result to onResult on the main looper.
 * Tasks run one after another, so a sign-out finishes before the reload that follows it.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {

	public enum TaskStatus {
		PENDING, RUNNING, FINISHED
	}

	public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	public volatile TaskStatus status = TaskStatus.PENDING;

	public abstract void onStart();

	public abstract Result runInBackground(Params... params);

	public abstract void onUpdate(Progress... progress);

	public abstract void onResult(Result result);

	public final TaskStatus getStatus() {
		return status;
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		status = TaskStatus.RUNNING;
		onStart();
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Result result = runInBackground(params);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						try {
							onResult(result);
						} finally {
							status = TaskStatus.FINISHED;
						}
					}
				});
			}
		});
	}
}
