/*
 * Stand-in for Health Connect, the phone's health data store: a host service that Robolectric does
 * not publish and that is not rebuilt here. publish() registers the healthconnect service, so that
 * getSystemService(HealthConnectManager.class) gives the framework's real manager; this shadow then
 * answers its aggregate calls from the records that a run inserts. Each requested aggregation is
 * the sum of the records whose time lies in the request's window (the average for BPM_AVG), and a
 * metric with no such record is left out. A metric passed to fail() answers with an error instead.
 * Robolectric keeps published services across tests, so each publish() starts an empty store.
 */
package healthconnect;

import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.AggregateResult;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.aidl.IHealthConnectService;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.HeartRateRecord;
import android.os.OutcomeReceiver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = HealthConnectManager.class, minSdk = 34)
public class HealthConnectStandIn {
    private record Sample(AggregationType<?> metric, Instant time, long value) {}

    private static final List<Sample> samples = new ArrayList<>();
    private static final Set<AggregationType<?>> failing = new HashSet<>();

    public static void publish() {
        samples.clear();
        failing.clear();
        ShadowServiceManager.addBinderService("healthconnect", IHealthConnectService.class,
                new IHealthConnectService.Default());
    }

    public static void insert(AggregationType<Long> metric, Instant time, long value) {
        samples.add(new Sample(metric, time, value));
    }

    public static void fail(AggregationType<Long> metric) {
        failing.add(metric);
    }

    @Implementation
    protected <T> void aggregate(AggregateRecordsRequest<T> request, Executor executor,
            OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException> callback) {
        TimeInstantRangeFilter range = (TimeInstantRangeFilter) request.getTimeRangeFilter();
        Map<Integer, AggregateResult<?>> results = new HashMap<>();
        for (AggregationType<T> metric : request.getAggregationTypes()) {
            if (failing.contains(metric)) {
                executor.execute(() -> callback.onError(
                        new HealthConnectException(HealthConnectException.ERROR_INTERNAL, "stand-in failure")));
                return;
            }
            long sum = 0, count = 0;
            for (Sample sample : samples) {
                if (sample.metric().equals(metric) && !sample.time().isBefore(range.getStartTime())
                        && sample.time().isBefore(range.getEndTime())) {
                    sum += sample.value();
                    count++;
                }
            }
            if (count > 0) results.put(metric.getAggregationTypeIdentifier(),
                    new AggregateResult<>(metric.equals(HeartRateRecord.BPM_AVG) ? sum / count : sum));
        }
        executor.execute(() -> callback.onResult(new AggregateRecordsResponse<>(results)));
    }
}
