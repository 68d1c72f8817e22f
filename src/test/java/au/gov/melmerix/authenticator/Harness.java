package au.gov.melmerix.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.gov.melmerix.authenticator.activity.parent.AuthenticatorActionBarActivity;
import au.gov.melmerix.authenticator.lock.CountDownLocker;
import au.gov.melmerix.authenticator.lock.LockHandler;

import com.bratania.android.lockpattern.util.PatternLockHelper;
import com.bratania.android.lockpattern.util.StoreHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the app's static state cleared between tests (Robolectric keeps static
 * fields), waiting for background tasks, and moving between screens as Android would.
 */
public final class Harness {

    private Harness() { }

    public static void resetAppState() throws Exception {
        setStatic(Helper.class, "prefs", null);
        setStatic(StoreHelper.class, "helper", null);
        CountDownLocker.cancelTimer();
        setStatic(CountDownLocker.class, "locker", null);
        setStatic(CountDownLocker.class, "activityCount", 0);
        setStatic(AuthenticatorActionBarActivity.class, "startedActivities", 0);
        setStatic(AuthenticatorActionBarActivity.class, "appWasInBackground", false);
        setStatic(AuthenticatorActionBarActivity.class, "newProcess", false);
        LockHandler.lockHandler = null;
        LockHandler.incorrectUserAttempts = 0;
        LockHandler.lockedFor1Hr = false;
        LockHandler.unLocked = false;
        PatternLockHelper.lockedFor1Hr = false;
    }

    /**
     * Clears what the app's process holds, as when Android ends it: the next screen is the first
     * of a new process.
     */
    public static void endProcess() throws Exception {
        resetAppState();
        setStatic(AuthenticatorActionBarActivity.class, "newProcess", true);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, letting background tasks finish.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs the main looper's timers for the given time.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T start(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /**
     * Creates and shows the activity that from started last; null when it started none.
     */
    public static Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Taps the buttons labelled with each character of labels, in the view group with the given
     * id (the PIN pad or the pattern grid), then lets the screen act on them.
     */
    public static void tap(Activity screen, int groupId, String labels) {
        for (char label : labels.toCharArray()) {
            assertTrue(findButton((ViewGroup) screen.findViewById(groupId), String.valueOf(label)).performClick());
        }
        idleFor(100);
    }

    private static View findButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = child instanceof ViewGroup ? findButton((ViewGroup) child, label)
                    : label.equals(((TextView) child).getText().toString()) ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Hands the result of the finished screen to the activity that started it.
     */
    public static void returnResult(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    public static void setAirplaneMode(boolean on) {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
    }

    public static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The text of every visible TextView of the activity's window, one per line.
     */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        appendText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                appendText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
