/*
 * The README's start command; surefire's default test names leave it out of the test run. Under
 * Robolectric it does the launcher's and the user's part: publishes the Health Connect stand-in,
 * starts the activity that the manifest gives the launcher (with -Dshortcut=… as its shortcut
 * extra), answers the permission request with Allow, types -Dplans=… (id=value;id=value) into the
 * plan field and taps Kaydet, then prints the screen's text and the armed alarms. The tests launch
 * Main through the same steps.
 */
package app.zenvovex.defteri;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import healthconnect.HealthConnectStandIn;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        HealthConnectStandIn.publish();
        Activity main = launch(System.getProperty("shortcut"));
        allow(main);
        String plans = System.getProperty("plans");
        if (plans != null) save(main, plans.replace(';', '\n'));
        System.out.println("--- ekran ---\n" + screen(main) + "--- kurulu alarmlar ---");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            System.out.println(format.format(new Date(alarm.getTriggerAtMs())) + "  "
                    + shadowOf(alarm.operation).getSavedIntent().getStringExtra("id")
                    + (alarm.getWindowLengthMs() == ShadowAlarmManager.WINDOW_EXACT ? "" : "  (tam zamanlı değil)"));
    }

    /** Starts the launcher activity that the package manager finds in the manifest. */
    static Activity launch(String shortcut) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (shortcut != null) intent.putExtra("shortcut", shortcut);
        return open(intent);
    }

    static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The user's Allow on every permission that the activity asked for. */
    static void allow(Activity activity) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void save(Activity main, String lines) {
        ViewGroup column = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        for (int index = 0; index < column.getChildCount(); index++) {
            View child = column.getChildAt(index);
            if (child instanceof EditText) ((EditText) child).setText(lines);
            else if (child instanceof Button) child.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text on the screen, one view a line. */
    static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
                collect(((ViewGroup) view).getChildAt(index), text);
    }

    static ShadowAlarmManager alarms() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(AlarmManager.class));
    }
}
