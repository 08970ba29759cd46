/*
 * Runs Main under Robolectric against the records held by HealthConnectStandIn and checks the
 * health summary on screen. It covers the per-day lines of a week, the status chosen for a missing
 * service, for missing permission and for failing reads, and the manifest's routing of Health
 * Connect's rationale and permission-usage intents to HealthPrivacy. Each test calls publish
 * before it inserts records, because publish empties the records and failures left by earlier
 * tests. The tests launch through Start and answer the permission request before they read the
 * screen.
 */
package app.zenvovex.defteri;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Looper;

import healthconnect.HealthConnectStandIn;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    @Test
    public void mainShowsTheWeekFromHealthConnect() throws Exception {
        ZoneId zone = ZoneId.systemDefault();
        LocalDate today = LocalDate.now(zone);
        HealthConnectStandIn.publish();
        // publish clears the records and failures, so it must come before the inserts below or
        // they would be wiped.
        Instant midnight = today.atStartOfDay(zone).toInstant(), now = Instant.now();
        // Today's window ends now, so today's steps lie between midnight and now.
        HealthConnectStandIn.insert(StepsRecord.STEPS_COUNT_TOTAL, midnight.plus(Duration.between(midnight, now).dividedBy(2)), 1234);
        // An hour past the start of the day two days back keeps both heart-rate samples well
        // inside that one day, away from its midnight edges.
        Instant earlier = today.minusDays(2).atStartOfDay(zone).toInstant().plusSeconds(3600);
        HealthConnectStandIn.insert(HeartRateRecord.BPM_AVG, earlier, 60);
        // HealthConnectStandIn averages BPM_AVG samples in a window, so (60 + 80) / 2 = 70 is the
        // value the screen must show as nabız 70.
        HealthConnectStandIn.insert(HeartRateRecord.BPM_AVG, earlier.plusSeconds(60), 80);
        Activity main = Start.launch(null);
        // allow grants the permissions and calls onRequestPermissionsResult, which runs readHealth
        // again; the read from onCreate ran before the grant.
        Start.allow(main);
        String screen = Start.screen(main);
        // güncel is describe's text for the ok status.
        assertTrue(screen, screen.contains("Sağlık özeti: güncel"));
        assertTrue(screen, screen.contains(today + ": 1234 adım"));
        assertTrue(screen, screen.contains(today.minusDays(2) + ": nabız 70"));
        // Six days back is the oldest of the 7 days that Main asks for; a day with no records
        // still gets a line, reading veri yok.
        assertTrue(screen, screen.contains(today.minusDays(6) + ": veri yok"));
        // Today alone has no earlier days to wait for; the result still arrives, with today as its history.
        JSONObject[] todayOnly = new JSONObject[1];
        WatchSync.read(main, 1, summary -> todayOnly[0] = summary);
        // Idling lets the queued result reach the callback before the assertion reads it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1234, todayOnly[0].getJSONArray("history").getJSONObject(0).getLong("steps"));
    }

    @Test
    public void summaryTellsWhyItIsIncomplete() throws Exception {
        ShadowServiceManager.setServiceAvailability("healthconnect", false);
        // The expected text is describe's default branch, reached by any status other than the
        // five it names.
        assertTrue(Start.screen(Start.launch(null)).contains("Sağlık özeti: Health Connect bu cihazda yok"));
        ShadowServiceManager.setServiceAvailability("healthconnect", true);
        // Availability is restored before publish so that the later launches find the registered
        // service.
        HealthConnectStandIn.publish();
        Activity asking = Start.launch(null);
        // Nothing has been allowed yet, so the summary reports the missing permission.
        assertTrue(Start.screen(asking).contains("Sağlık özeti: sağlık verisi izni yok"));
        // Start.allow grants on the application, so every later launch in this test already holds
        // the permissions.
        Start.allow(asking);
        HealthConnectStandIn.fail(HeartRateRecord.BPM_AVG);
        // With only BPM_AVG failing the status is partial; once all four metrics fail it must
        // become error.
        assertTrue(Start.screen(Start.launch(null)).contains("Sağlık özeti: bazı veriler okunamadı"));
        HealthConnectStandIn.fail(StepsRecord.STEPS_COUNT_TOTAL);
        HealthConnectStandIn.fail(SleepSessionRecord.SLEEP_DURATION_TOTAL);
        HealthConnectStandIn.fail(ExerciseSessionRecord.EXERCISE_DURATION_TOTAL);
        assertTrue(Start.screen(Start.launch(null)).contains("Sağlık özeti: veriler okunamadı"));
    }

    @Test
    public void healthConnectsRationaleIntentsOpenThePrivacyNotice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving within the app's own package checks that the manifest's filter for this action
        // points at HealthPrivacy.
        Intent rationale = new Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.getPackageName());
        ActivityInfo notice = app.getPackageManager().resolveActivity(rationale, 0).activityInfo;
        assertEquals(HealthPrivacy.class.getName(), notice.name);
        Intent usage = new Intent(Intent.ACTION_VIEW_PERMISSION_USAGE).addCategory("android.intent.category.HEALTH_PERMISSIONS")
                .setPackage(app.getPackageName());
        // targetActivity is set only on an activity-alias, so the usage intent resolves to an
        // alias whose target is HealthPrivacy.
        assertEquals(HealthPrivacy.class.getName(), app.getPackageManager().resolveActivity(usage, 0).activityInfo.targetActivity);
        // Start.open loads the class named in the intent's component, so the component is pinned
        // first.
        Activity privacy = Start.open(rationale.setClassName(app, notice.name));
        assertTrue(Start.screen(privacy).contains("Health Connect veri erişimi"));
    }
}
