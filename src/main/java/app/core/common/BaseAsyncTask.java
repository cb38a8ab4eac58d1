/*
 * Gives AsyncTask-style callbacks on top of one shared cached thread pool and a main-looper
 * Handler. execute runs onPreExecute on the calling thread and hands doInBackground to the pool.
 * The result is then posted to the main thread, where either onPostExecute or onCancelled runs and
 * the status becomes FINISHED. Cancellation is only a volatile flag that every later stage checks.
 * The status and the flag are volatile because the caller, the worker and the main thread all read
 * and write them.
 */
package app.core.common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread; onPreExecute, onProgressUpdate and onPostExecute (or
 * onCancelled) run on the main thread, in that order. The status goes PENDING, RUNNING, FINISHED.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {
    public enum TaskStatus {PENDING, RUNNING, FINISHED}

    /**
     * A cached pool shared by every task, so tasks run side by side rather than in a queue, and
     * idle threads are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * The caller, the worker and the main thread all touch these two fields, so they are volatile.
     */
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled = false;

    public final TaskStatus getStatus() {
        return status;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Only raises the flag, so a running doInBackground keeps going, but its result goes to
     * onCancelled instead of onPostExecute. Returns true unless the task already finished, and
     * that includes a task that never started.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    @SafeVarargs
    public final BaseAsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        // The status changes before onPreExecute, so a second execute made from inside the hook
        // throws.
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // If cancel came before the worker started, doInBackground is skipped and
                // onCancelled receives null.
                final Result result = cancelled ? null : doInBackground(params);
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled) {
                            onCancelled(result);
                        } else {
                            onPostExecute(result);
                        }
                        // FINISHED is set only after the callback, so a cancel made inside
                        // onPostExecute still returns true.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }

    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // Progress that was posted before a cancel but arrives after it is dropped.
                if (!cancelled) {
                    onProgressUpdate(values);
                }
            }
        });
    }

    public abstract Result doInBackground(Params... params);

    public void onPreExecute() {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public void onCancelled(Result result) {
    }
}
