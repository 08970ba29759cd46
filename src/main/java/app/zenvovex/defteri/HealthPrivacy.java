/*
 * Shows a fixed Turkish notice in one padded TextView, with no layout resource. The notice says
 * which health data is read through Health Connect, that it is shown only on the device, and where
 * in the system settings access can be withdrawn.
 */
package app.zenvovex.defteri;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class HealthPrivacy extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(32, 48, 32, 32);
        text.setTextSize(17);
        text.setText("Health Connect veri erişimi\n\nKodilmek Sağlık Defteri, izin verdiğiniz adım, nabız, uyku ve egzersiz verilerini Health Connect üzerinden okuyarak günlük özet gösterir. Veriler Health Connect'e bağlı uygulamalardan (Samsung Health, Fitbit, Garmin, Google Fit vb.) gelebilir. Veriler yalnızca cihazda gösterilir, sunucuya gönderilmez. Erişimi Android Health Connect ayarlarından kaldırabilirsiniz.");
        setContentView(text);
    }
}
