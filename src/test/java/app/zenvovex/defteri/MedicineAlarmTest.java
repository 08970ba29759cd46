/*
 * Calls MedicineAlarm directly on the application and plays the system's part through Robolectric
 * shadows: it fires scheduled alarms, sends notification actions and content intents, and
 * broadcasts BOOT_COMPLETED. The tests check the reminder and appointment notifications, daily
 * re-arming, the fifteen-minute snooze and the once-a-day dose record. They also check that
 * nothing is posted without permission or for a removed plan, what boot re-arms, and how nextTime
 * treats date windows and malformed values. Every broadcast or PendingIntent sent is followed by
 * idling the main looper, so the receiver has run before the asserts.
 */
package app.zenvovex.defteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MedicineAlarmTest {
    private static final long DAY = 86_400_000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications are looked up by tag, which is the plan id, and id 1.
     */
    private final ShadowNotificationManager posted = shadowOf(app.getSystemService(NotificationManager.class));
    /**
     * One day ahead, so an appointment built from it is still upcoming when synced.
     */
    private final String visit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US)
            .format(new Date(System.currentTimeMillis() + DAY));

    /**
     * Returns null when no armed alarm carries the id; the tests use that to check that an alarm
     * was cancelled or never re-armed.
     */
    private ScheduledAlarm alarmFor(String id) {
        for (ScheduledAlarm alarm : Start.alarms().getScheduledAlarms())
            if (id.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("id"))) return alarm;
        return null;
    }

    /** As AlarmManager does: the alarm leaves the list and its broadcast is sent. */
    private void fire(String id) {
        Start.alarms().fireAlarm(alarmFor(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(Notification notification, int button) throws Exception {
        // Actions are picked by index: the tests treat 0 as taken and 2 as later, which snoozes.
        notification.actions[button].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void dailyReminderReArmsAndOffersThreeDoseButtons() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MedicineAlarm.sync(app, Map.of("ilac", "08:30"));
        fire("ilac");
        Notification reminder = posted.getNotification("ilac", 1);
        assertEquals("İlaç hatırlatması", title(reminder));
        assertEquals("Saat 08:30 için planını kontrol et.", reminder.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, reminder.actions.length);
        // Expected next trigger is today at 08:30:00.000, or tomorrow if that moment has passed; a
        // run at 10:00 expects tomorrow at 08:30.
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, 8); next.set(Calendar.MINUTE, 30);
        next.set(Calendar.SECOND, 0); next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        assertEquals(next.getTimeInMillis(), alarmFor("ilac").getTriggerAtMs());
    }

    @Test
    public void appointmentOpensItsVisitAndStockWarnsOnce() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MedicineAlarm.sync(app, Map.of("event-42", visit, "event-stock-1", visit));
        fire("event-42");
        fire("event-stock-1");
        Notification appointment = posted.getNotification("event-42", 1);
        assertEquals("Randevu veya kontrol hatırlatması", title(appointment));
        // Appointments carry no dose buttons, and a one-shot event is not re-armed once it has
        // fired.
        assertNull(appointment.actions);
        assertNull(alarmFor("event-42"));
        appointment.contentIntent.send();
        Intent open = shadowOf(app).getNextStartedActivity();
        // The content intent opens Main with shortcut visit-42; render then looks up event-42 and
        // prints its time with the T turned into a space.
        assertEquals("visit-42", open.getStringExtra("shortcut"));
        assertTrue(Start.screen(Start.open(open)).contains("Randevu: " + visit.replace('T', ' ')));
        // An event-stock- id gets its own title.
        assertEquals("İlaç stoğu", title(posted.getNotification("event-stock-1", 1)));
    }

    @Test
    public void nothingIsPostedWithoutPermissionOrForARemovedPlan() throws Exception {
        // No POST_NOTIFICATIONS grant yet, so the fired reminder must post nothing.
        MedicineAlarm.sync(app, Map.of("ilac", "08:30"));
        fire("ilac");
        assertEquals(0, posted.size());
        // The daily chain goes on even when the reminder cannot be shown.
        assertNotNull(alarmFor("ilac"));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The PendingIntent taken before the empty sync is sent by hand as an alarm already under
        // way; with its plan gone, nothing may be posted.
        ScheduledAlarm stale = alarmFor("ilac");
        MedicineAlarm.sync(app, Map.of());
        assertNull(alarmFor("ilac"));
        stale.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted.size());
    }

    @Test
    public void doseButtonsRecordOncePerDayAndSnoozeFifteenMinutes() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MedicineAlarm.sync(app, Map.of("ilac", "08:30"));
        fire("ilac");
        Notification reminder = posted.getNotification("ilac", 1);
        // Dose records are keyed by plan id plus today's date, which gives one record per plan per
        // day.
        String token = "ilac-" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        long before = System.currentTimeMillis();
        tap(reminder, 2);
        long after = System.currentTimeMillis(), snooze = alarmFor("snooze-ilac").getTriggerAtMs();
        assertNull(posted.getNotification("ilac", 1));
        // The snooze must land fifteen minutes after the tap: for a tap between 10:00:00 and
        // 10:00:01 the trigger must lie after 10:14:00 and no later than 10:15:01.
        assertTrue(snooze > before + 14 * 60_000 && snooze <= after + 15 * 60_000);
        tap(reminder, 0);
        String record = app.getSharedPreferences("dose_actions", 0).getString(token, null);
        assertEquals("taken", new JSONObject(record).getString("action"));
        // Taking the dose must cancel the pending snooze alarm and remove its snooze- entry from
        // the plans.
        assertNull(alarmFor("snooze-ilac"));
        assertFalse(MedicineAlarm.plans(app).contains("snooze-ilac"));
        // Later never overwrites a taken dose, and a tap for a removed plan is dropped.
        tap(reminder, 2);
        // Later after a taken dose must not arm a new snooze.
        assertNull(alarmFor("snooze-ilac"));
        MedicineAlarm.sync(app, Map.of());
        tap(reminder, 1);
        // The record from the taken tap must survive both the later tap and the tap sent after the
        // plan was removed.
        assertEquals(record, app.getSharedPreferences("dose_actions", 0).getString(token, null));
    }

    @Test
    public void bootReArmsStoredPlansAndEventsOnlyAfterASync() {
        // Plans stored before any sync, as an older version left them.
        MedicineAlarm.plans(app).edit().putString("ilac", "08:30").putString("event-1", visit).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmFor("ilac"));
        // Before any sync, boot re-arms the daily plan but leaves the event unarmed; after the
        // sync below, boot must arm both.
        assertNull(alarmFor("event-1"));
        MedicineAlarm.sync(app, Map.of("ilac", "08:30", "event-1", visit));
        // A reboot clears every alarm.
        for (ScheduledAlarm alarm : Start.alarms().getScheduledAlarms())
            app.getSystemService(android.app.AlarmManager.class).cancel(alarm.operation);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmFor("ilac"));
        assertNotNull(alarmFor("event-1"));
    }

    @Test
    public void nextTimeKeepsToTheWindowAndRejectsMalformedValues() throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        long now = System.currentTimeMillis();
        String yesterday = day.format(new Date(now - DAY)), tomorrow = day.format(new Date(now + DAY));
        String later = day.format(new Date(now + 3 * DAY));
        long opens = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(later + " 08:30").getTime();
        // The value reads time|start|end, and an empty end leaves the window open; a window
        // opening in three days fires first at 08:30 on its start day.
        assertEquals(opens, MedicineAlarm.nextTime("ilac", "08:30|" + later + "|"));
        // 0 means no trigger, both for a window that ended yesterday and for one whose end comes
        // before its start.
        assertEquals(0, MedicineAlarm.nextTime("ilac", "08:30|" + day.format(new Date(now - 5 * DAY)) + "|" + yesterday));
        assertEquals(0, MedicineAlarm.nextTime("ilac", "08:30|" + later + "|" + tomorrow));
        // Each of these must give 0: a one-digit hour, hour 24, minute 60, letters, month 13 and
        // February 30.
        for (String broken : new String[] {"8:30", "24:00", "08:60", "ab:cd", "2026-13-01T10:00", "08:30|2026-02-30|"})
            assertEquals(broken, 0, MedicineAlarm.nextTime("ilac", broken));
    }
}
