/*
 * Signs a user in with an email or mobile and a password. It posts them to "login" through
 * SoftProtocol and, on success, stores the returned session in SqLite before finishing with
 * RESULT_OK. It can also open RegisterActivity. When that screen returns, a stored login makes
 * this screen finish successfully too, so the caller gets one result for either path.
 */
package fun.dalvelor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import fun.dalvelor.core.Data;
import fun.dalvelor.core.Login;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.core.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // This is the default result, so leaving by back reports cancellation; done() replaces it
        // with RESULT_OK.
        setResult(RESULT_CANCELED);

        EditText editTextUsername = findViewById(R.id.editTextUsername);
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        Button buttonLogin = findViewById(R.id.buttonLogin);

        // The registration screen's result code is not checked. Only the presence of a stored
        // login decides whether to finish.
        ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Login login = SqLite.newInstance(this).getLogin();
            if (login != null) done();
        });

        TextView textView = findViewById(R.id.textViewCreateAccount);
        textView.setText(Utility.html("<u>" + getString(R.string.create_account) + "</u>"));
        textView.setOnClickListener(v -> {
            Intent intent = new Intent(this, RegisterActivity.class);
            activityResultLauncher.launch(intent);
        });
        buttonLogin.setOnClickListener(v -> {
            // The view tag works as an in-flight flag: while it is non-null a request is pending
            // and further taps are dropped. Each early return and the response handler clear it,
            // which allows a retry.
            if (v.getTag() != null) return;
            v.setTag(1);

            String user = editTextUsername.getText().toString();
            if (user.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.email_mobile));
                return;
            }

            String pass = editTextPassword.getText().toString();
            if (pass.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.password));
                return;
            }

            Data postData = new Data();
            postData.put("user", user);
            postData.put("pass", pass);
            postData.put("type", "1");

            new SoftProtocol(this, (response, key) -> {
                if (key == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Utility.show(this, jsonObject.getString("message"));
                        // optBoolean gives false when status is missing, so that counts as
                        // failure. A missing session field throws before anything is stored, and
                        // the exception is shown.
                        if (jsonObject.optBoolean("status")) {
                            Login login = new Login(jsonObject.getString("sk"),
                                    jsonObject.getString("name"), jsonObject.getString("photo"),
                                    jsonObject.getString("number"), jsonObject.getString("email"),
                                    jsonObject.getString("did"));
                            SqLite.newInstance(this).login(login);
                            done();
                        }
                    } catch (JSONException e) {
                        Utility.show(this, e);
                    }
                    // Cleared whether parsing succeeded or not, so a failed attempt can be
                    // retried. After done(), the activity is finishing anyway.
                    v.setTag(null);
                }
            }, 1, postData.toString(), getString(R.string.please_wait)).start("login");
        });
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
