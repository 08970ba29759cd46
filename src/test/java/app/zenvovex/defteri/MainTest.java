/*
 * Drives Main through Start as a user would, then checks the results in SharedPreferences and
 * ShadowAlarmManager. It checks the permissions asked at launch, that saved lines become stored
 * and armed plans which the next launch lists back in sorted order, and that a withheld
 * exact-alarm permission gives an inexact alarm and a warning until a later save runs with the
 * permission granted.
 */
package app.zenvovex.defteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void launcherOpensMainWhoseSavedPlansAreStoredAndArmed() throws Exception {
        Activity main = Start.launch(null);
        List<String> asked = Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.POST_NOTIFICATIONS));
        assertTrue(asked.containsAll(Arrays.asList(WatchSync.PERMISSIONS)));
        // A one-shot appointment a day ahead, in the yyyy-MM-dd'T'HH:mm form of the plan lines, so
        // it is still in the future when armed.
        String visit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
                .format(new Date(System.currentTimeMillis() + 86_400_000L));
        // The blank line has no '=' and save skips it, so just two plans reach sync.
        Start.save(main, "ilac-sabah=08:30\n\nevent-1=" + visit);
        SharedPreferences plans = MedicineAlarm.plans(main);
        assertEquals("08:30", plans.getString("ilac-sabah", null));
        assertEquals(visit, plans.getString("event-1", null));
        Set<String> armed = new HashSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : Start.alarms().getScheduledAlarms())
            armed.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"));
        assertEquals(Set.of("ilac-sabah", "event-1"), armed);
        // Main lists the stored plans through a TreeMap, so event-1 sorts before ilac-sabah.
        assertTrue(Start.screen(Start.launch(null)).contains("event-1=" + visit + "\nilac-sabah=08:30"));
    }

    @Test
    public void withheldExactAlarmsArmInexactlyAndWarnUntilAllowedAgain() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Activity main = Start.launch(null);
        Start.save(main, "ilac=08:30");
        assertTrue(Start.screen(main).contains("Tam zamanlı alarm izni yok"));
        // WINDOW_HEURISTIC marks an inexact alarm; once the permission is back, saving again must
        // arm with WINDOW_EXACT and render must drop the warning.
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, Start.alarms().getScheduledAlarms().get(0).getWindowLengthMs());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Start.save(main, "ilac=09:30");
        assertFalse(Start.screen(main).contains("Tam zamanlı alarm izni yok"));
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, Start.alarms().getScheduledAlarms().get(0).getWindowLengthMs());
    }
}
