/*
 * Fetches one information page from the server when created, then fills in the screen title, a
 * heading and an HTML body from the reply. The request is posted to the page path with
 * general_key. It is started with key 1, which is the only key onResponse acts on.
 */
package fun.dalvelor.more;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one information page from the server, picked by the general_key extra: 1 terms, 2
 * privacy, 3 return, 4 about.
 */
public class PageActivity extends AppCompatActivity implements OnSoftProtocolListener {
    private TextView textViewTitle, textViewDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDetail = findViewById(R.id.textViewDetail);
        Data data = new Data();
        // If the extra is absent, 0 is sent.
        data.put("general_key", getIntent().getIntExtra("general_key", 0));
        // The four-argument constructor uses this activity as the listener. The reply arrives on
        // the main thread after the wait dialog is dismissed.
        new SoftProtocol(this, 1, data.toString(), getString(R.string.please_wait)).start("page");
    }

    @Override
    public void onResponse(String response, int key) {
        if (key == 1) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing or false status takes this branch, including SoftProtocol's
                // network-error reply. Its message is shown as a toast.
                if (jsonObject.optBoolean("status")) {
                    setTitle(jsonObject.getString("title"));
                    textViewTitle.setText(jsonObject.getString("title"));
                    // detail holds HTML, which is rendered as styled text.
                    textViewDetail.setText(Utility.html(jsonObject.getString("detail")));
                } else {
                    Utility.show(this, jsonObject.optString("message"));
                }
            } catch (JSONException e) {
                // This runs for a reply that is not JSON, or a successful reply that lacks title
                // or detail. It shows an error toast.
                Utility.show(this, e);
            }
        }
    }
}
