/*
 * Checks the lifecycle rules of BaseAsyncTask under Robolectric: the order of the hooks, the
 * status changes, cancelling before the work starts, and running only once. Each test builds a
 * Task subclass that logs every hook into the shared calls list and then runs it.
 * waitUntilFinished then polls while draining the paused main looper, so hooks posted from the
 * worker thread actually run. The expected strings capture both the order of the hooks and the
 * status each hook sees.
 */
package app.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseAsyncTaskTest {
    /**
     * Synchronized because the looper thread can append hook entries while the test thread reads
     * the list. Each test gets its own instance, so entries do not leak between tests.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private class Task extends BaseAsyncTask<String, Integer, String> {
        /**
         * Recorded so a test can check that the work ran off the main looper's thread, or that it
         * stayed null when the work never ran.
         */
        Thread backgroundThread;

        @Override
        public void onPreExecute() {
            calls.add("pre:" + getStatus());
        }

        @Override
        public String doInBackground(String... params) {
            backgroundThread = Thread.currentThread();
            publishProgress(1);
            return params[0];
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            calls.add("progress:" + values[0]);
        }

        @Override
        public void onPostExecute(String result) {
            calls.add("post:" + result + ":" + getStatus());
        }

        @Override
        public void onCancelled(String result) {
            calls.add("cancelled");
        }
    }

    @Test
    public void hooksRunInOrderAndStatusFollows() throws Exception {
        Task task = new Task();
        assertEquals(BaseAsyncTask.TaskStatus.PENDING, task.getStatus());
        task.execute("done");
        waitUntilFinished(task);
        // Both pre and post see RUNNING, because the status turns FINISHED only after
        // onPostExecute has returned.
        assertEquals("[pre:RUNNING, progress:1, post:done:RUNNING]", calls.toString());
        assertEquals(BaseAsyncTask.TaskStatus.FINISHED, task.getStatus());
        assertNotEquals(Looper.getMainLooper().getThread(), task.backgroundThread);
    }

    @Test
    public void aTaskCancelledBeforeItsWorkSkipsItAndPostExecute() throws Exception {
        Task task = new Task() {
            @Override
            public void onPreExecute() {
                // Cancelling inside onPreExecute must skip doInBackground and route to onCancelled
                // instead of onPostExecute. This override also drops the pre entry, so calls ends
                // up holding only the cancelled entry.
                cancel(false);
            }
        };
        task.execute("x");
        waitUntilFinished(task);
        assertEquals("[cancelled]", calls.toString());
        assertEquals(null, task.backgroundThread);
    }

    @Test(expected = IllegalStateException.class)
    public void aTaskRunsOnlyOnce() throws Exception {
        Task task = new Task();
        task.execute("once");
        // The second call is expected to throw IllegalStateException whatever point the first run
        // has reached.
        task.execute("twice");
    }

    private static void waitUntilFinished(BaseAsyncTask<?, ?, ?> task) throws InterruptedException {
        // Polls at most 500 times at 10 ms, about 5 s, idling the main looper each round so posted
        // hooks can run. If the task never finishes, the loop just ends and the caller's
        // assertions report the failure.
        for (int i = 0; i < 500 && task.getStatus() != BaseAsyncTask.TaskStatus.FINISHED; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
