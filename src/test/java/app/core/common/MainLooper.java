/*
 * Shared polling helpers for Robolectric tests whose work runs on BaseAsyncTask threads while the
 * main looper's clock stays paused. idle advances the looper by 500 ms of virtual time. settle and
 * waitFor repeat short real sleeps followed by idle, so callbacks posted by background threads get
 * to run.
 */
package app.core.common;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/** Test helper: runs the main looper (its clock is paused) while background work goes on. */
public class MainLooper {
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits until no BaseAsyncTask runs and the main looper has run what the tasks posted. */
    public static void settle() {
        try {
            // Reads the private static EXECUTOR by reflection, to ask how many of its threads are
            // busy.
            Field field = BaseAsyncTask.class.getDeclaredField("EXECUTOR");
            field.setAccessible(true);
            ThreadPoolExecutor executor = (ThreadPoolExecutor) field.get(null);
            // Ends only after three idle checks in a row, because any active thread resets quiet
            // to 0. It gives up after 300 rounds of 20 ms, and idling after each check drains what
            // the last task posted.
            for (int i = 0, quiet = 0; i < 300 && quiet < 3; i++) {
                quiet = executor.getActiveCount() == 0 ? quiet + 1 : 0;
                Thread.sleep(20);
                idle();
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Asserting after the loop fails the test if the condition never held within about 300
        // rounds of 20 ms.
        assertTrue(condition.getAsBoolean());
    }
}
