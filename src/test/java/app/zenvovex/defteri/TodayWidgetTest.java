/*
 * Installs the home-screen widget the way a launcher does, from the manifest's APPWIDGET_UPDATE
 * receiver and the provider XML named in its metadata. It checks the widget's status text before
 * and after MedicineAlarm.sync: the earliest upcoming reminder must be shown, and a past one-shot
 * or a closed date window must be ignored. It then clicks the measurement button and opens the
 * started intent, which must lead to Main with a current health summary.
 */
package app.zenvovex.defteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.TextView;

import healthconnect.HealthConnectStandIn;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xmlpull.v1.XmlPullParser;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TodayWidgetTest {
    @Test
    public void showsTheEarliestUpcomingPlanAndOpensTheMeasurementScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The launcher finds the provider through the manifest and draws its initial layout.
        ActivityInfo provider = app.getPackageManager().queryBroadcastReceivers(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).activityInfo;
        // The provider's metadata names its XML resource; the empty loop advances the parser to
        // the root element, whose initialLayout attribute is read next.
        XmlResourceParser info = app.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        while (info.next() != XmlPullParser.START_TAG) {}
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(Class.forName(provider.name).asSubclass(AppWidgetProvider.class),
                info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0));
        TextView status = widgets.getViewFor(id).findViewById(R.id.widget_status);
        // With no plans stored yet, the widget shows the no-reminder text.
        assertEquals("Yaklaşan hatırlatma yok", status.getText().toString());
        long day = 86_400_000L, now = System.currentTimeMillis();
        SimpleDateFormat oneShot = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        // soon, two days ahead, is earlier than aksam, whose window opens at 12:00 three days
        // ahead, so soon is the time the widget must show.
        String soon = oneShot.format(new Date(now + 2 * day));
        // A past one-shot and an ended window would come first if they counted.
        MedicineAlarm.sync(app, Map.of("event-1", soon, "event-2", oneShot.format(new Date(now - day)),
                "ilac", "00:00|2020-01-01|2020-01-31",
                "aksam", "12:00|" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(now + 3 * day)) + "|"));
        // The view is looked up again to read the text as it stands after the sync.
        status = widgets.getViewFor(id).findViewById(R.id.widget_status);
        // The expected text formats soon as day.month hour:minute in the default locale.
        assertEquals("Sonraki hatırlatma · " + new SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())
                .format(oneShot.parse(soon)), status.getText().toString());
        widgets.getViewFor(id).findViewById(R.id.widget_measure).performClick();
        Intent tap = shadowOf(app).getNextStartedActivity();
        // Main adds no text of its own for the measurement shortcut, so only the health summary is
        // checked on the opened screen.
        assertEquals("measurement", tap.getStringExtra("shortcut"));
        // publish comes before the activity opens so that the read started in onCreate finds the
        // service.
        HealthConnectStandIn.publish();
        Activity main = Start.open(tap);
        Start.allow(main);
        assertTrue(Start.screen(main).contains("Sağlık özeti: güncel"));
    }
}
