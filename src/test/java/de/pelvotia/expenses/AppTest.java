/*
 * Base class of the Robolectric tests. Before each test it clears the static singletons, and it
 * offers helpers to reach the application, start Main as a user would, and run the main thread's
 * pending work.
 */
package de.pelvotia.expenses;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import de.pelvotia.expenses.data.ExpenseDatabase;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared set-up of the tests: each test gets a new database and no signed-in user or cloud data,
 * since the app keeps these in static singletons that outlive one test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetSingletons() throws Exception {
        // The private static field instance of ExpenseDatabase is set to null by reflection, so
        // the database object of an earlier test is dropped.
        Field instance = ExpenseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        FirebaseAuth.getInstance().setCurrentUser(null);
        // Removing the root reference deletes all cloud data; null is the completion listener, so
        // nothing waits for the removal to finish.
        FirebaseDatabase.getInstance().getReference().removeValue(null);
        // A user taps, so the windows are in touch mode, as on a device.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts Main as the launcher does, through the manifest's MAIN/LAUNCHER intent. */
    protected static ActivityController<Main> startMain() {
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the test gets a ready Main.
        return Robolectric.buildActivity(Main.class, launcher).setup();
    }

    /** Runs the work posted to the main thread. */
    protected static void idle() {
        // Runs the tasks already due on the main looper, so posted UI updates are done before a
        // test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
