/*
 * Reads daily Health Connect aggregates: today's step total, average heart rate, sleep duration
 * and exercise duration, plus the same figures for earlier days. read queries today first, and
 * only when that fully or partly succeeds does it start one readDay per earlier day. It assembles
 * those results into a history array once every callback has arrived. readDay sends one aggregate
 * request per metric and reports a single status after all four have answered or been skipped.
 * Aggregate callbacks are delivered on the activity's main executor.
 */
package app.zenvovex.defteri;

import android.app.Activity;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.ExerciseSessionRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Aggregate-only Health Connect reads: daily totals, never raw records. */
final class WatchSync {
    /**
     * PERMISSIONS, KEYS and METRICS are parallel arrays: index i pairs a permission with the JSON
     * key and the aggregation it gates.
     */
    static final String[] PERMISSIONS = {
        "android.permission.health.READ_STEPS",
        "android.permission.health.READ_HEART_RATE",
        "android.permission.health.READ_SLEEP",
        "android.permission.health.READ_EXERCISE"};
    private static final String[] KEYS = {"steps", "pulse", "sleep", "exercise"};
    private static final AggregationType<Long>[] METRICS = new AggregationType[]{
        StepsRecord.STEPS_COUNT_TOTAL, HeartRateRecord.BPM_AVG,
        SleepSessionRecord.SLEEP_DURATION_TOTAL, ExerciseSessionRecord.EXERCISE_DURATION_TOTAL};

    static void read(Activity activity, int historyDays, Consumer<JSONObject> done) {
        LocalDate today = LocalDate.now(ZoneId.systemDefault());
        readDay(activity, today, fresh -> {
            String status = fresh.optString("status");
            // The statuses permission, error, unavailable and empty are returned as-is without
            // history; partial still goes on to read history.
            if (!status.equals("ok") && !status.equals("partial")) { done.accept(fresh); return; }
            JSONObject[] days = new JSONObject[historyDays];
            // The last slot holds today, copied from the fresh result without its status; earlier
            // days fill the slots from oldest to newest.
            JSONObject latest = days[historyDays - 1] = new JSONObject();
            put(latest, "date", today.toString());
            for (String key : KEYS) { if (fresh.has(key)) put(latest, key, fresh.opt(key)); }
            int[] pending = {historyDays - 1};
            // With today alone no earlier-day callback will drop the counter, so deliver now.
            if (pending[0] == 0) { put(fresh, "history", new JSONArray(Arrays.asList(days))); done.accept(fresh); }
            for (int offset = 0; offset < historyDays - 1; offset++) {
                // Example: with historyDays 7, offset 0 reads today minus 6 into slot 0, and
                // offset 5 reads yesterday into slot 5.
                final int slot = offset; final LocalDate day = today.minusDays(historyDays - 1 - offset);
                readDay(activity, day, summary -> {
                    put(summary, "date", day.toString()); days[slot] = summary;
                    // Callbacks may arrive in any order, and each writes only its own slot. The
                    // one that drops the counter to zero attaches history to the fresh result and
                    // delivers it. Each history day keeps its own status.
                    if (--pending[0] == 0) { put(fresh, "history", new JSONArray(Arrays.asList(days))); done.accept(fresh); }
                });
            }
        });
    }

    private static void readDay(Activity activity, LocalDate localDay, Consumer<JSONObject> done) {
        HealthConnectManager manager = activity.getSystemService(HealthConnectManager.class);
        JSONObject result = new JSONObject();
        if (manager == null) { put(result, "status", "unavailable"); done.accept(result); return; }
        ZoneId zone = ZoneId.systemDefault();
        Instant start = localDay.atStartOfDay(zone).toInstant();
        // Today's window ends now rather than at midnight, so it covers only what has happened so
        // far.
        Instant end = localDay.equals(LocalDate.now(zone))
                ? Instant.now() : localDay.plusDays(1).atStartOfDay(zone).toInstant();
        // An empty window, such as a read at the exact start of today, reports empty without
        // querying.
        if (!end.isAfter(start)) { put(result, "status", "empty"); done.accept(result); return; }
        TimeInstantRangeFilter range = new TimeInstantRangeFilter.Builder()
                .setStartTime(start).setEndTime(end).build();
        // Single-element arrays let the lambda and callbacks update shared counts. Every metric
        // calls complete exactly once, whether it was skipped, answered, failed or threw.
        int[] pending = {PERMISSIONS.length}; int[] permitted = {0}, failed = {0};
        Runnable complete = () -> {
            if (--pending[0] != 0) return;
            // Example: three granted metrics with one failure give partial, and three granted that
            // all fail give error. None granted gives permission.
            put(result, "status", permitted[0] == 0 ? "permission" : failed[0] == permitted[0] ? "error"
                : failed[0] > 0 ? "partial" : "ok");
            done.accept(result);
        };
        for (int index = 0; index < PERMISSIONS.length; index++) {
            if (activity.checkSelfPermission(PERMISSIONS[index]) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                complete.run(); continue;
            }
            permitted[0]++;
            final String key = KEYS[index]; final AggregationType<Long> metric = METRICS[index];
            AggregateRecordsRequest<Long> request = new AggregateRecordsRequest.Builder<Long>(range)
                    .addAggregationType(metric).build();
            try {
                manager.aggregate(request, activity.getMainExecutor(),
                        new OutcomeReceiver<AggregateRecordsResponse<Long>, HealthConnectException>() {
                    @Override public void onResult(AggregateRecordsResponse<Long> response) {
                        // A null aggregate leaves the key absent rather than storing zero.
                        Long value = response.get(metric); if (value != null) put(result, key, value);
                        complete.run();
                    }
                    @Override public void onError(HealthConnectException ignored) { failed[0]++; complete.run(); }
                });
            } catch (RuntimeException sdkDisagrees) { failed[0]++; complete.run(); }
        }
    }

    /**
     * Wraps JSONObject.put so that callers, including lambdas, need not handle its checked
     * exception; a rejected value is simply not stored.
     */
    private static void put(JSONObject data, String key, Object value) {
        try { data.put(key, value); } catch (JSONException ignored) {}
    }
}
