/*
 * Keeps the home-screen widget showing the earliest upcoming reminder across all stored plans,
 * plus a tap target that opens the measurement screen. Both the system's onUpdate and every plan
 * or dose change in MedicineAlarm go through update, which recomputes everything from the stored
 * plans each time.
 */
package app.zenvovex.defteri;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/** Widget updates carry ONLY the next reminder's timestamp —
 * no medicine names, dose or care content ever reach the launcher
 * surface. Data refresh is from the same stored plans. */
public final class TodayWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context);
    }

    static void update(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TodayWidget.class));
        // With no widgets placed there is nothing to draw, so the plan scan is skipped.
        if (ids.length == 0) return;
        long next = Long.MAX_VALUE;
        for (Map.Entry<String, ?> plan : MedicineAlarm.plans(context).getAll().entrySet()) {
            // Uses the same nextTime as scheduling, so past snoozes and ended windows, which
            // return 0, are skipped. Long.MAX_VALUE remains only when no plan has a future time.
            long at = MedicineAlarm.nextTime(plan.getKey(), (String) plan.getValue());
            if (at > 0 && at < next) next = at;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.today_widget);
        views.setTextViewText(R.id.widget_status,
                next == Long.MAX_VALUE ? "Yaklaşan hatırlatma yok"
                : "Sonraki hatırlatma · " + new SimpleDateFormat("dd.MM HH:mm",
                        Locale.getDefault()).format(new Date(next)));
        // Request code 20 keeps this PendingIntent separate from the notification tap intents,
        // which are built with code 0 and the same target activity.
        PendingIntent tap = PendingIntent.getActivity(context, 20,
                new Intent(context, Main.class).putExtra("shortcut", "measurement"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_measure, tap);
        manager.updateAppWidget(ids, views);
    }
}
