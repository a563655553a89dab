/*
 * Runs a task's steps on three kinds of thread. execute calls onPreExecute on the calling thread
 * and wraps doInBackground in a FutureTask for a shared pool. When that future ends, onPostExecute
 * is posted to the main looper. Cancelling sets a flag and then cancels the future, and the flag
 * is checked again on the main thread.
 */
package com.landavia.flickrapp.util.bitmap;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app's own AsyncTask: onPreExecute runs on the calling thread, doInBackground on a shared
 * pool of background threads, and onPostExecute on the main thread unless the task was cancelled.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    /**
     * With four threads, at most four doInBackground calls run at once and the rest queue. The
     * threads are daemons, so pending loads do not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "FlickrApp AsyncTask");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final AtomicBoolean mCancelled = new AtomicBoolean();
    private FutureTask<Result> mFuture;

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onPostExecute(Result result) {
    }

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
        onPreExecute();
        mFuture = new FutureTask<Result>(new Callable<Result>() {
            @Override
            public Result call() {
                return doInBackground(params);
            }
        }) {
            @Override
            protected void done() {
                // Inside this FutureTask subclass, isCancelled is the future's own, true only
                // after mFuture.cancel. Returning here skips get(), which would throw
                // CancellationException for a cancelled future.
                if (isCancelled()) {
                    return;
                }
                final Result result;
                try {
                    result = get();
                } catch (InterruptedException | ExecutionException e) {
                    // An exception from doInBackground arrives wrapped in ExecutionException and
                    // is rethrown on the pool thread, not to whoever called execute.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e);
                }
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because cancel can be called between
                        // the post and its run. The future is already done by then, so only the
                        // flag can stop onPostExecute.
                        if (!AsyncTask.this.isCancelled()) {
                            onPostExecute(result);
                        }
                    }
                });
            }
        };
        EXECUTOR.execute(mFuture);
        return this;
    }

    /**
     * Marks the task cancelled, so onPostExecute is not called; a running doInBackground is
     * interrupted when mayInterruptIfRunning is true.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        // Returns false when execute has not run yet or the future has already finished. The flag
        // stays set either way.
        return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
    }

    public final boolean isCancelled() {
        return mCancelled.get();
    }
}
