/*
 * Runs AsyncTaskBase tasks on its own ThreadPoolExecutor while keeping the AsyncTask callback
 * order. execute wraps each task in an AsyncTaskWrapper, records it in a map keyed by the task and
 * queues the wrapper. The executor's beforeExecute hook posts onPreExecute to the main thread and
 * waits for it, the worker runs doInBackground inside run(), and afterExecute posts either
 * onPostExecute or onCancelled to the main thread with the stored result. cancel finds the wrapper
 * through the map, and the entry is removed once the final callback has run.
 */
package com.elrarix.instamoji.other;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AsyncTaskPool<Params, Progress, Result> {

    private static final String TAG = AsyncTaskPool.class.getName();

    private final ThreadPoolExecutor threadPoolExecutor;
    private final BlockingQueue<Runnable> blockingQueue;
    /**
     * Written from the calling thread and from main-thread callbacks, so every access goes through
     * the synchronized helpers below.
     */
    private Map<AsyncTaskBase<Params, Progress, Result>, AsyncTaskWrapper> asyncTaskMap = new HashMap<AsyncTaskBase<Params, Progress, Result>, AsyncTaskPool<Params, Progress, Result>.AsyncTaskWrapper>();

    private Handler uiThreadHandler = null;

    /**
     * Because the LinkedBlockingQueue is unbounded, ThreadPoolExecutor queues tasks once
     * minThreadNumber threads are busy rather than adding threads up to maxThreadNumber.
     */
    public AsyncTaskPool(int minThreadNumber, int maxThreadNumber, int keepAliveSecondsTime) {
        this.blockingQueue = new LinkedBlockingQueue<Runnable>();
        this.threadPoolExecutor =
                new MyThreadPoolExecutor(minThreadNumber, maxThreadNumber,
                        keepAliveSecondsTime, TimeUnit.SECONDS, blockingQueue);
        // Bound to the main looper, so posted callbacks run on the UI thread whichever thread
        // constructs the pool.
        uiThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The map entry is written before queueing, so a cancel issued right after execute already
     * finds the wrapper.
     */
    public void execute(AsyncTaskBase<Params, Progress, Result> asyncTask, Params[] params) {
        AsyncTaskWrapper asyncTaskWrapper = new AsyncTaskWrapper(asyncTask, params);
        putAsyncTaskWrapper(asyncTask, asyncTaskWrapper);
        Log.v(TAG, "execute(AsyncTaskBase<Params, Progress, Result> asyncTask, Params[] params)");
        threadPoolExecutor.execute(asyncTaskWrapper);
    }

    /**
     * Does nothing for a task never executed here or whose final callback has already run, since
     * its entry is then absent.
     */
    public void cancel(AsyncTaskBase<Params, Progress, Result> asyncTask) {
        AsyncTaskWrapper asyncTaskWrapper = getAsyncTaskWrapper(asyncTask);
        if (asyncTaskWrapper != null) {
            asyncTaskWrapper.execCancel(true);
        }
        Log.v(TAG, "public void cancel(AsyncTaskBase<Params, Progress, Result> asyncTask)");
    }

    private AsyncTaskWrapper getAsyncTaskWrapper(AsyncTaskBase<Params, Progress, Result> asyncTask) {
        synchronized (asyncTaskMap) {
            return asyncTaskMap.get(asyncTask);
        }
    }

    private AsyncTaskWrapper putAsyncTaskWrapper(AsyncTaskBase<Params, Progress, Result> asyncTask, AsyncTaskWrapper asyncTaskWrapper) {
        synchronized (asyncTaskMap) {
            return asyncTaskMap.put(asyncTask, asyncTaskWrapper);
        }
    }

    private AsyncTaskWrapper removeAsyncTaskWrapper(AsyncTaskBase<Params, Progress, Result> asyncTask) {
        synchronized (asyncTaskMap) {
            return asyncTaskMap.remove(asyncTask);
        }
    }

    private class MyThreadPoolExecutor extends ThreadPoolExecutor {

        /* Our thread pool overrides these two ThreadPoolExecutor methods:

        protected void beforeExecute(Thread t, Runnable r)
        This method is invoked by the thread that will execute task r,
        and may be used to re-initialize ThreadLocals, or to perform logging

        protected void afterExecute(Runnable r, java.lang.Throwable t)
        This method is invoked by the thread that executed the task.
        If non-null, the Throwable is the uncaught RuntimeException
        or Error that caused execution to terminate abruptly

         */

        public MyThreadPoolExecutor(int corePoolSize,
                                    int maximumPoolSize,
                                    long keepAliveTime,
                                    TimeUnit unit,
                                    BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }


        @Override
        protected void beforeExecute(Thread t, final Runnable r) {
        /*The beforeExecute method  is quite trivial.It simply grabs the
        Runnable task r that is about to start execution and calls
        the onPreExecute() method on this AsyncTask object.
        Notice that the AsyncTask does not extend Runnable,
        but instead wraps itself in an AsyncTaskWrapper which does.
        */

            final CountDownLatch preExecuted = new CountDownLatch(1);
            Runnable uiTask = new Runnable() {
                public void run() {
                    try {
                        ((AsyncTaskWrapper) r).onPreExecute();
                    } finally {
                        preExecuted.countDown();
                    }
                }
            };

            // The worker waits for onPreExecute on the main thread before run() does the
            // background work.
            executeOnUIThread(uiTask);
            try {
                preExecuted.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            super.beforeExecute(t, r);
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
        /* Task r now becomes a Runnable object, which has just run its code to call
           AsyncTask.doInBackground()  and save the result to its member variable.
           Next, call its onPostExecute().
           Also
           First check for exceptions by checking if Throwable t is non-null
           If exception was thrown, cancel AsyncTask execution by calling the
           cancel method on the runnable.
        */
            super.afterExecute(r, t);
            Log.v(TAG, "protected void afterExecute(Runnable r, Throwable t)");
            // Every runnable this executor receives is an AsyncTaskWrapper queued by execute,
            // which makes this cast hold.
            final AsyncTaskWrapper asyncTaskWrapper = (AsyncTaskWrapper) r;

            // t is non-null only when run() threw; the task is then marked cancelled so the
            // main-thread callback takes the onCancelled branch with whatever result was stored,
            // null if none was assigned.
            if (t != null) {
                Log.e(TAG, "Exception while executing pool thread:", t);
                asyncTaskWrapper.execCancel(true);
            }

            Runnable uiTask = new Runnable() {
                @Override
                public void run() {
                    // isCancelled reads the wrapper's own AsyncTask flag, set by execCancel from
                    // either cancel() or the failure branch above.
                    if (!asyncTaskWrapper.isCancelled()) {
                        asyncTaskWrapper.onPostExecute(asyncTaskWrapper.getResult());
                    } else {
                        asyncTaskWrapper.onCancelled(asyncTaskWrapper.getResult());
                    }
                }
            };

            executeOnUIThread(uiTask);
        }

    }

    protected void executeOnUIThread(Runnable uiTask){
        synchronized (uiThreadHandler) {
            uiThreadHandler.post(uiTask);
        }
    }

    /* Create our AsyncTaskWrapper class, which extend AsyncTask
       and implements Runnable.

       Keep reference to the END-USER's AsyncTask and the
       END-USER's AsyncTask parameters.  Runnable is how the thread pool
       knows how to execute this object.

       To call the END-USER's AsyncTask, we need to override the same
       methods as the end-user, so we can run these methods directly
       in the thread that spawns our AsyncTaskWrapper instance.

       The key process is our multiple inheritance for our AsyncTaskWrapper
       class, acting as both AsyncTask and Runnable.

       Also keep the result spawned from our thread pool, so that
       afterExecute() can return it back to the original end-user
       AsyncTask, so that it can invoke its post execute method.

    */


    private class AsyncTaskWrapper extends AsyncTask<Params, Progress, Result>
            implements Runnable {

        /**
         * Written by the worker thread in run() and read later on the main thread through
         * getResult.
         */
        private Result result;
        private AsyncTaskBase<Params, Progress, Result> asyncTask;
        private Params[] params;

        public AsyncTaskWrapper(AsyncTaskBase<Params, Progress, Result> asyncTask, Params[] params) {
            this.asyncTask = asyncTask;
            this.params = params;

        }

        @Override
        protected void onPreExecute() {
            asyncTask.execOnPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return asyncTask.execDoInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                asyncTask.execOnPostExecute(result);
            } finally {
                removeAsyncTaskWrapper(asyncTask);  // For GC
            }
        }

        @Override
        protected void onCancelled(Result result) {
            try {
                asyncTask.execOnCancelled(result);
            } finally {
                removeAsyncTaskWrapper(asyncTask);     // For GC
            }
        }

        @Override
        public void run() {
            // Lowers the pool thread's priority so background work competes less with the UI
            // thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            result = asyncTask.execDoInBackground(params);
        }

        public Result getResult() {
            return result;
        }

        /**
         * Sets the wrapper's cancelled flag, which decides the final callback, and forwards the
         * cancel to the user's task so its own isCancelled() reports it; the returned value is the
         * task's.
         */
        public boolean execCancel(boolean mayInterruptIfRunning) {
            cancel(mayInterruptIfRunning);
            return asyncTask.cancel(mayInterruptIfRunning);
        }
    }

}
