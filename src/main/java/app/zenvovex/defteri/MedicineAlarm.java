/*
 * Schedules and delivers medicine, appointment and stock reminders from plans kept in a private
 * preferences file. Each plan id maps either to a daily HH:MM value, optionally with a from/to day
 * window, or to a one-shot local datetime. Callers pass the full desired plan set to sync, which
 * cancels removed or changed alarms and arms new ones. Each fired daily alarm arms the next day's
 * alarm before it posts a notification. Notification buttons return as DOSE broadcasts that record
 * taken, skipped or snoozed doses per plan and day, and every change refreshes TodayWidget.
 */
package app.zenvovex.defteri;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MedicineAlarm extends BroadcastReceiver {
    /**
     * These action strings let onReceive tell alarm firings apart from notification-button taps;
     * any other action is treated as a request to re-arm every stored plan.
     */
    static final String FIRE = "app.zenvovex.defteri.MEDICINE_ALARM";
    static final String DOSE = "app.zenvovex.defteri.DOSE";
    static final String CHANNEL = "medicine_reminders";

    /**
     * Maps plan id to schedule string. Keys starting event- and snooze- are not re-armed by
     * onReceive after they fire. Keys starting event-stock- produce stock warnings; all other keys
     * are daily medicine plans.
     */
    static SharedPreferences plans(Context context) {
        return context.getSharedPreferences("medicine_alarms", Context.MODE_PRIVATE);
    }

    static SharedPreferences state(Context context) {
        return context.getSharedPreferences("medicine_alarm_state", Context.MODE_PRIVATE);
    }

    static boolean exactDenied(Context context) {
        return state(context).getBoolean("exactDenied", false);
    }

    /**
     * Every plan uses request code 0. The per-id data URI is what keeps these PendingIntents
     * distinct, so cancelling alarm(context, id) hits only that plan's alarm.
     */
    static PendingIntent alarm(Context context, String id) {
        Intent intent = new Intent(context, MedicineAlarm.class).setAction(FIRE)
                .setData(Uri.parse("zenvovex://medicine/" + id)).putExtra("id", id);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Non-lenient parsing rejects out-of-range fields such as hour 25 or month 13 instead of
     * rolling them over, so a malformed plan value yields 0 rather than a shifted time.
     */
    static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        return format;
    }

    /**
     * Returns the next firing time in epoch milliseconds. It returns 0 when the value is null,
     * malformed, already past or outside its window, and callers treat 0 as "do not schedule".
     */
    static long nextTime(String id, String value) {
        if (id == null || value == null) return 0;
        // Limit -1 keeps trailing empty fields, so "08:30||" still splits into three parts with an
        // open-ended from and to.
        String[] parts = value.split("\\|", -1); // HH:MM|from|to date window
        if (parts.length == 3) value = parts[0];
        // Full local datetime "YYYY-MM-DDTHH:MM" used by
        // one-shot snoozes. Recurring clock times continue
        // through the HH:MM path below.
        if (value.length() > 5) {
            try {
                long at = strict("yyyy-MM-dd'T'HH:mm").parse(value).getTime();
                // One-shot times in the past return 0, so a fired snooze or event no longer counts
                // as upcoming.
                return at > System.currentTimeMillis() ? at : 0;
            } catch (ParseException broken) {
                return 0;
            }
        }
        int hour, minute;
        try {
            // Only the exact form HH:MM passes; values such as 8:30 or 08:30:00 return 0.
            if (value.length() != 5 || value.charAt(2) != ':') return 0;
            hour = Integer.parseInt(value.substring(0, 2));
            minute = Integer.parseInt(value.substring(3));
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return 0;
        } catch (NumberFormatException broken) {
            return 0;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, hour);
        next.set(Calendar.MINUTE, minute);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Example: at 09:00, a plan for 08:30 moves to tomorrow 08:30, while one for 21:15 stays
        // today. An exactly equal time also moves, which is what lets a just-fired alarm re-arm
        // for the next day.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) next.add(Calendar.DAY_OF_YEAR, 1);
        if (parts.length == 3) { // keep the next occurrence inside the from/to date window
            SimpleDateFormat day = strict("yyyy-MM-dd");
            try {
                // These parses only validate the window days and their results are discarded.
                // Because both days are zero-padded yyyy-MM-dd, plain string comparison orders
                // them chronologically.
                if (!parts[1].isEmpty()) day.parse(parts[1]);
                if (!parts[2].isEmpty()) day.parse(parts[2]);
                if (!parts[1].isEmpty() && !parts[2].isEmpty() && parts[1].compareTo(parts[2]) > 0) return 0;
                // If the candidate falls before the window opens, it jumps to the from day at the
                // plan's clock time; seconds and milliseconds are already zero from the midnight
                // parse.
                if (!parts[1].isEmpty() && day.format(next.getTime()).compareTo(parts[1]) < 0) {
                    next.setTime(day.parse(parts[1]));
                    next.set(Calendar.HOUR_OF_DAY, hour);
                    next.set(Calendar.MINUTE, minute);
                }
                // A candidate after the to day means the window has ended, so the plan gets no
                // further alarms.
                if (!parts[2].isEmpty() && day.format(next.getTime()).compareTo(parts[2]) > 0) return 0;
            } catch (ParseException broken) {
                return 0;
            }
        }
        return next.getTimeInMillis();
    }

    /**
     * Arms, or replaces through the shared PendingIntent, one plan's alarm, preferring an exact
     * wake-up alarm. If Android 12+ withholds exact alarms or the call throws SecurityException,
     * it records exactDenied and falls back to an inexact alarm that may fire late.
     */
    static void schedule(Context context, String id, String time) {
        long at = nextTime(id, time);
        // When the plan has no future occurrence, nothing is armed and nothing is cancelled.
        if (at <= 0) return;
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        PendingIntent action = alarm(context, id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()) {
            try {
                alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action);
                // Clears the flag once exact scheduling works again, and writes only when the flag
                // was set.
                if (exactDenied(context)) state(context).edit().putBoolean("exactDenied", false).apply();
                return;
            } catch (SecurityException denied) {
                Log.w("Kodilmek", "schedule: exact alarm denied (SecurityException)");
            }
        } else Log.w("Kodilmek", "schedule: exact alarms not allowed, using inexact alarm");
        state(context).edit().putBoolean("exactDenied", true).apply();
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, action);
    }

    /**
     * Reconciles stored plans with the desired map. Ids the map omits, including snooze- entries,
     * are cancelled and deleted; new or changed values are stored and rescheduled after their old
     * alarm is cancelled. Unchanged plans keep their alarm. Desired values must be non-null.
     */
    static void sync(Context context, Map<String, String> desired) {
        SharedPreferences plans = plans(context);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        SharedPreferences.Editor edit = plans.edit();
        for (String old : plans.getAll().keySet()) {
            if (!desired.containsKey(old)) {
                alarms.cancel(alarm(context, old)); edit.remove(old);
            }
        }
        for (Map.Entry<String, String> plan : desired.entrySet()) {
            String current = plans.getString(plan.getKey(), null);
            if (!plan.getValue().equals(current)) {
                alarms.cancel(alarm(context, plan.getKey()));
                edit.putString(plan.getKey(), plan.getValue());
                schedule(context, plan.getKey(), plan.getValue());
            }
        }
        // contract2 records that sync has written plans at least once; rearm reads it to decide
        // whether event- entries may be re-armed.
        edit.apply(); state(context).edit().putBoolean("contract2", true).apply();
        TodayWidget.update(context);
    }

    /**
     * Runs for broadcasts other than FIRE and DOSE. Until a sync has set contract2, event- entries
     * are skipped, and non-string values are always ignored.
     */
    static void rearm(Context context) {
        boolean synced = state(context).getBoolean("contract2", false);
        for (Map.Entry<String, ?> plan : plans(context).getAll().entrySet()) {
            if (!synced && plan.getKey().startsWith("event-")) continue;
            if (plan.getValue() instanceof String) schedule(context, plan.getKey(), (String) plan.getValue());
        }
    }

    /**
     * The id, action and date all go into the data URI. That keeps the three buttons, and those of
     * other plans or days, distinct PendingIntents despite the shared request code 0.
     */
    static PendingIntent doseAction(Context context, String id, String action, String date) {
        Intent intent = new Intent(context, MedicineAlarm.class).setAction(DOSE)
                .setData(Uri.parse("zenvovex://dose/" + id + "/" + action + "/" + date))
                .putExtra("id", id).putExtra("action", action).putExtra("date", date);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Snoozed notifications carry snooze-<id>; stripping the seven-character prefix files the
     * action under the base plan. If sync has already removed that base plan, the tap is dropped.
     */
    private static void queueDose(Context context, Intent intent) {
        String requested = intent.getStringExtra("id"), action = intent.getStringExtra("action"), date = intent.getStringExtra("date");
        if (requested == null || date == null || (!"taken".equals(action) && !"skipped".equals(action) && !"later".equals(action))) return;
        String id = requested.startsWith("snooze-") ? requested.substring(7) : requested;
        if (!plans(context).contains(id)) return; // canceled before the user acted
        try {
            // There is one record per plan per day, so a later tap replaces an earlier one. The
            // exception is that later never overwrites a taken dose for the same day.
            String token = id + "-" + date;
            SharedPreferences actions = context.getSharedPreferences("dose_actions", Context.MODE_PRIVATE);
            String existing = actions.getString(token, "");
            if ("later".equals(action) && !existing.isEmpty() && "taken".equals(new JSONObject(existing).optString("action")))
                return;
            JSONObject event = new JSONObject().put("token", token).put("id", id).put("date", date).put("action", action);
            actions.edit().putString(token, event.toString()).apply();
            // Any pending snooze for this plan is cancelled and removed first, so taken or skipped
            // ends the snooze chain and later restarts it.
            context.getSystemService(AlarmManager.class).cancel(alarm(context, "snooze-" + id));
            SharedPreferences.Editor edit = plans(context).edit().remove("snooze-" + id);
            if ("later".equals(action)) {
                // The snooze time is now plus 900,000 ms, written in the datetime form that
                // nextTime treats as one-shot; a tap at 08:30 stores a value ending T08:45.
                String snooze = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).format(new Date(System.currentTimeMillis() + 15 * 60_000));
                edit.putString("snooze-" + id, snooze);
                schedule(context, "snooze-" + id, snooze);
            }
            // Cancels the notification by its original tag, which may still carry the snooze-
            // prefix, matching notify(id, 1, ...) in onReceive. A JSONException silently abandons
            // these steps.
            edit.apply(); context.getSystemService(NotificationManager.class).cancel(requested, 1); TodayWidget.update(context);
        } catch (JSONException broken) {}
    }

    static void channel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL, "İlaç hatırlatmaları", NotificationManager.IMPORTANCE_HIGH);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * A missing plan entry means the alarm outlived its plan, so the firing is ignored.
     */
    @Override public void onReceive(Context context, Intent intent) {
        if (DOSE.equals(intent.getAction())) { queueDose(context, intent); return; }
        if (!FIRE.equals(intent.getAction())) { rearm(context); TodayWidget.update(context); return; }
        String id = intent.getStringExtra("id");
        if (id == null) return;
        String time = plans(context).getString(id, null);
        if (time == null) return;
        boolean event = id.startsWith("event-"), snoozed = id.startsWith("snooze-");
        // Daily plans run on one-shot alarms, so the next day's alarm is armed here, before the
        // permission check can return early and break the chain. Event and snooze entries fire
        // only once.
        if (!event && !snoozed) schedule(context, id, time); // exact recurring one-shot must re-arm before display
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            return;
        channel(context);
        Intent open = new Intent(context, Main.class);
        // Non-stock events open their visit by replacing the six-character event- prefix, so
        // event-42 gets the shortcut visit-42.
        if (event && !id.startsWith("event-stock-")) open.setData(Uri.parse("zenvovex://visit/" + id)).putExtra("shortcut", "visit-" + id.substring(6));
        PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder notification = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        boolean stock = id.startsWith("event-stock-");
        String title = stock ? "İlaç stoğu" : event ? "Randevu veya kontrol hatırlatması" : "İlaç hatırlatması";
        // Snooze values are yyyy-MM-ddTHH:mm, so substring(11) leaves HH:mm. Daily values start
        // with HH:MM, so substring(0, 5) drops any window.
        String body = stock ? "İlaç stoğun azalıyor, planını kontrol et." : event ? "Yaklaşan randevu veya kontrolünü kontrol et." : "Saat " + (snoozed ? time.substring(11) : time.substring(0, 5)) + " için planını kontrol et.";
        notification.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(body)
                .setContentIntent(tap).setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE); // never render medicine on lock screen
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) notification.setDefaults(Notification.DEFAULT_ALL).setPriority(Notification.PRIORITY_HIGH);
        // Dose buttons appear only for medicine reminders. They carry the day the notification was
        // posted, which becomes the dose record's date.
        if (!event) {
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            notification.addAction(new Notification.Action.Builder(null, "Alındı", doseAction(context, id, "taken", today)).build());
            notification.addAction(new Notification.Action.Builder(null, "Atladım", doseAction(context, id, "skipped", today)).build());
            notification.addAction(new Notification.Action.Builder(null, "15 dk ertele", doseAction(context, id, "later", today)).build());
        }
        // The plan id is the tag, so each plan keeps a single notification that a repeat firing
        // replaces and queueDose can cancel.
        context.getSystemService(NotificationManager.class).notify(id, 1, notification.build());
        TodayWidget.update(context);
    }
}
