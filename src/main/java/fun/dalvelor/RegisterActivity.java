/*
 * Collects a name, phone number, email and a password typed twice, checks them on the device, then
 * posts them to "register" through SoftProtocol. A successful reply is handled like a login: the
 * returned session fields are stored in SqLite and the activity finishes with RESULT_OK.
 * LoginActivity then detects the stored login. The login link just finishes, which leaves the
 * result as RESULT_CANCELED.
 */
package fun.dalvelor;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fun.dalvelor.core.Data;
import fun.dalvelor.core.Login;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.core.Utility;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // This is the default result for leaving without a successful registration; done()
        // replaces it.
        setResult(RESULT_CANCELED);

        EditText editTextName = findViewById(R.id.editTextName);
        EditText editTextPhoneNumber = findViewById(R.id.editTextPhoneNumber);
        EditText editTextEmail = findViewById(R.id.editTextEmail);
        EditText editTextPassword = findViewById(R.id.editTextPassword);
        EditText editTextPassword1 = findViewById(R.id.editTextPassword1);

        TextView textViewLogin = findViewById(R.id.textViewLogin);
        textViewLogin.setText(Utility.html("<u>" + getString(R.string.login_here) + "</u>"));
        textViewLogin.setOnClickListener(v -> finish());

        Button buttonRegister = findViewById(R.id.buttonRegister);
        buttonRegister.setOnClickListener(v -> {
            // The tag marks a request in progress, so taps are ignored until an early return or
            // the response handler clears it.
            if (v.getTag() != null) return;
            v.setTag(1);

            String name = editTextName.getText().toString();
            // The fields are checked in screen order and checking stops at the first empty one.
            // Only emptiness is tested, with no format check on the number or email.
            if (name.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.name));
                return;
            }

            String phoneNumber = editTextPhoneNumber.getText().toString();
            if (phoneNumber.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.phone_number));
                return;
            }

            String email = editTextEmail.getText().toString();
            if (email.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.email));
                return;
            }

            String password = editTextPassword.getText().toString();
            if (password.equals("")) {
                v.setTag(null);
                Utility.show(this, Utility.pleaseCheck(this, R.string.password));
                return;
            }

            String password1 = editTextPassword1.getText().toString();
            // The confirmation must match exactly. Because an empty password was already rejected,
            // an empty confirmation fails here. For example, "abc" and "abd" stop with the
            // mismatch message.
            if (!password1.equals(password)) {
                v.setTag(null);
                Utility.show(this, "Password should be same in both box.");
                return;
            }

            // Only one copy of the password is sent; the confirmation stays on the device.
            Data postData = new Data();
            postData.put("name", name);
            postData.put("number", phoneNumber);
            postData.put("email", email);
            postData.put("pass", password);

            new SoftProtocol(this, (response, key) -> {
                if (key == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        Utility.show(this, jsonObject.getString("message"));
                        // A missing status counts as failure. Any missing session field throws
                        // before the login is stored, and the exception is shown.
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
                    // Cleared after every response, so the user can correct the fields and submit
                    // again.
                    v.setTag(null);
                }
            }, 1, postData.toString(), getString(R.string.please_wait)).start("register");
        });
    }

    private void done() {
        setResult(RESULT_OK);
        finish();
    }
}
