/*
 * Drives AsyncTaskPool under Robolectric with a RecordingTask that logs each AsyncTaskBase
 * callback and whether it ran on the main looper. One test checks the order pre, background, post,
 * that a finished task can be collected, and that ThreadPool runs a Runnable. The other checks
 * that cancelling a running task, or a failing one, ends in onCancelled without onPostExecute.
 */
package com.elrarix.instamoji.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskPoolTest {

    private final AsyncTaskPool<String, Void, String> pool = new AsyncTaskPool<String, Void, String>(1, 1, 1);

    @Test
    public void runsTheTaskAndPostsItsResultOnTheMainThread() throws Exception {
        // A latch already at zero lets doInBackground return at once.
        RecordingTask task = new RecordingTask(new CountDownLatch(0));
        pool.execute(task, new String[] {"a"});
        Thread.sleep(200);  // the worker waits for onPreExecute while the main thread is busy
        // "a" comes back upper-cased, so onPostExecute records "post A".
        assertEquals(Arrays.asList("pre on main", "background off main", "post A on main"), task.awaitCalls("post A on main"));

        // The finished task is no longer held by the pool.
        WeakReference<RecordingTask> finished = new WeakReference<RecordingTask>(task);
        // Dropping the only local reference leaves the task reachable only through the pool; up to
        // 50 collections 20 ms apart allow about a second.
        task = null;
        for (int i = 0; i < 50 && finished.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(finished.get());

        CountDownLatch ran = new CountDownLatch(1);
        // A separate ThreadPool built with the same arguments must run a submitted Runnable within
        // five seconds.
        new ThreadPool(1, 1, 1).execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelOrAFailureEndsInOnCancelled() throws Exception {
        // doInBackground blocks on this latch, so the cancel below lands while the task is still
        // running.
        CountDownLatch release = new CountDownLatch(1);
        RecordingTask cancelled = new RecordingTask(release);
        pool.execute(cancelled, new String[] {"a"});
        pool.cancel(cancelled);
        release.countDown();
        assertEndsCancelled(cancelled.awaitCalls("cancelled on main"));

        RecordingTask failing = new RecordingTask(new CountDownLatch(0));
        // A null parameter makes toUpperCase throw in doInBackground, and the test expects that
        // failure to end in onCancelled.
        pool.execute(failing, new String[] {null});
        assertEndsCancelled(failing.awaitCalls("cancelled on main"));
    }

    /** AsyncTask's own cancel may call onCancelled more than once; onPostExecute never runs. */
    private static void assertEndsCancelled(List<String> calls) {
        assertTrue(calls.contains("pre on main"));
        // The set collapses repeated onCancelled entries; once the background entry is removed,
        // any post entry breaks equality, e.g. pre, background, cancelled, cancelled yields
        // exactly {cancelled on main}.
        Set<String> after = new HashSet<String>(calls.subList(calls.indexOf("pre on main") + 1, calls.size()));
        after.remove("background off main");
        assertEquals(Collections.singleton("cancelled on main"), after);
    }

    private static class RecordingTask extends AsyncTaskBase<String, Void, String> {

        private final List<String> calls = new ArrayList<String>();
        private final CountDownLatch release;

        RecordingTask(CountDownLatch release) {
            super(RuntimeEnvironment.getApplication());
            this.release = release;
        }

        @Override
        protected void onPreExecute() {
            calls.add("pre" + thread());
        }

        @Override
        protected String doInBackground(String... params) {
            calls.add("background" + thread());
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return params[0].toUpperCase();
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post " + result + thread());
        }

        @Override
        protected void onCancelled() {
            calls.add("cancelled" + thread());
        }

        private static String thread() {
            return Looper.myLooper() == Looper.getMainLooper() ? " on main" : " off main";
        }

        /** Waits until the last call, after onPreExecute, is this one. */
        List<String> awaitCalls(String last) throws InterruptedException {
            // Idles the main looper every 20 ms, for up to about five seconds, so that callbacks
            // posted to the main thread run; on timeout it returns the list anyway and the
            // caller's assertion fails.
            for (int i = 0; i < 250 && !(calls.contains("pre on main") && calls.get(calls.size() - 1).equals(last)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return calls;
        }
    }
}
