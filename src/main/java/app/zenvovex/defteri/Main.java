/*
 * The launcher screen, built in code with no layout resource. It asks for the notification and
 * Health Connect read permissions, lists the stored plans one id=value a line, and hands the edited
 * lines to MedicineAlarm.sync as the full plan set when Kaydet is tapped. A status text shows the
 * exact-alarm warning, the appointment that a visit- shortcut points at, and WatchSync's health
 * summary. The widget's measurement shortcut opens this same screen.
 */
package app.zenvovex.defteri;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Main extends Activity {
    private EditText plans;
    private TextView status;
    private String health = "Sağlık özeti okunuyor…";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        plans = new EditText(this);
        plans.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        plans.setMinLines(4);
        plans.setHint("ilac-sabah=08:30");
        StringBuilder stored = new StringBuilder();
        for (Map.Entry<String, ?> plan : new TreeMap<>(MedicineAlarm.plans(this).getAll()).entrySet())
            stored.append(plan.getKey()).append('=').append(plan.getValue()).append('\n');
        plans.setText(stored);
        Button save = new Button(this);
        save.setText("Kaydet");
        save.setOnClickListener(view -> save());
        status = new TextView(this);
        status.setTextSize(17);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(32, 48, 32, 32);
        column.addView(plans);
        column.addView(save);
        column.addView(status);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);
        List<String> wanted = new ArrayList<>(Arrays.asList(WatchSync.PERMISSIONS));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        requestPermissions(wanted.toArray(new String[0]), 1);
        readHealth();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        readHealth();
    }

    /** Every line with an id before its first '=' is a plan; the rest are left out of the set. */
    private void save() {
        Map<String, String> desired = new HashMap<>();
        for (String line : plans.getText().toString().split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) desired.put(line.substring(0, equals).trim(), line.substring(equals + 1).trim());
        }
        MedicineAlarm.sync(this, desired);
        render();
    }

    private void readHealth() {
        // android.health.connect exists from Android 14 on; older phones have no such service.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) health = describe(new JSONObject());
        else WatchSync.read(this, 7, summary -> { health = describe(summary); render(); });
        render();
    }

    private void render() {
        StringBuilder text = new StringBuilder();
        if (MedicineAlarm.exactDenied(this))
            text.append("Tam zamanlı alarm izni yok: hatırlatmalar gecikebilir.\n\n");
        String shortcut = getIntent().getStringExtra("shortcut");
        if (shortcut != null && shortcut.startsWith("visit-")) {
            String at = MedicineAlarm.plans(this).getString("event-" + shortcut.substring(6), null);
            text.append(at == null ? "Randevu bulunamadı." : "Randevu: " + at.replace('T', ' ')).append("\n\n");
        }
        status.setText(text.append(health));
    }

    /** Sleep and exercise come in milliseconds and are shown in minutes. */
    private static String describe(JSONObject summary) {
        String state;
        switch (summary.optString("status")) {
            case "ok": state = "güncel"; break;
            case "partial": state = "bazı veriler okunamadı"; break;
            case "error": state = "veriler okunamadı"; break;
            case "permission": state = "sağlık verisi izni yok"; break;
            case "empty": state = "bugün için henüz veri yok"; break;
            default: state = "Health Connect bu cihazda yok";
        }
        StringBuilder text = new StringBuilder("Sağlık özeti: ").append(state);
        JSONArray history = summary.optJSONArray("history");
        for (int index = 0; history != null && index < history.length(); index++) {
            JSONObject day = history.optJSONObject(index);
            List<String> parts = new ArrayList<>();
            if (day.has("steps")) parts.add(day.optLong("steps") + " adım");
            if (day.has("pulse")) parts.add("nabız " + day.optLong("pulse"));
            if (day.has("sleep")) parts.add("uyku " + day.optLong("sleep") / 60_000 + " dk");
            if (day.has("exercise")) parts.add("egzersiz " + day.optLong("exercise") / 60_000 + " dk");
            text.append('\n').append(day.optString("date")).append(": ")
                    .append(parts.isEmpty() ? "veri yok" : String.join(", ", parts));
        }
        return text.toString();
    }
}
