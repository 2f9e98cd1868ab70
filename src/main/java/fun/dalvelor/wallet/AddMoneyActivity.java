/*
 * Lets the user top up the wallet. On start it asks the server ("tax") for the header, terms text,
 * minimum amount and a list of percentage charges, and fills ChargeAdapter with one row per charge
 * plus a total row. Each edit to the amount field re-parses it and pushes it into the adapter, so
 * the rows show live deductions. The Add button validates input and posts the amount to
 * "recharge-init"; the reply either starts the payment checkout with an order token or goes
 * straight to StatusActivity. The lock flag and order_token are shared by the button handler, the
 * server callbacks and the payment result callbacks.
 */
package fun.dalvelor.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.MyList;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;
import fun.dalvelor.more.PageActivity;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddMoneyActivity extends AppCompatActivity implements PaymentResultListener
{
    private EditText editTextAddMoney;
    private ChargeAdapter chargeAdapter;
    private TextView textViewChargeHead,textViewMin,textViewTAC;
    /**
     * Guards the Add button against repeat taps; every rejection path resets it, while a
     * successful request leaves it set.
     */
    private boolean lock;
    /**
     * Order token from recharge-init, kept so onPaymentError can report which order failed.
     */
    private String order_token;
    /**
     * Minimum top-up from the tax reply's min_a; it stays 0.0 until that reply arrives, so before
     * then only negative amounts fail the check.
     */
    private double min;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_money);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        editTextAddMoney = findViewById(R.id.editTextAddMoney);
        textViewChargeHead = findViewById(R.id.textViewChargeHead);
        textViewMin = findViewById(R.id.textViewMin);
        textViewTAC = findViewById(R.id.textViewTAC);
        // The terms link opens the same PageActivity page (general_key 1) as the Terms &
        // Conditions menu row.
        textViewTAC.setOnClickListener(v -> {
            Intent i = new Intent(AddMoneyActivity.this , PageActivity.class);
            i.putExtra("general_key",1);
            startActivity(i);
        });
        CheckBox checkboxTAC = findViewById(R.id.checkboxTAC);


        editTextAddMoney.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any unparsable text, including an empty field, counts as 0.0, so the rows show
                // 0.00 figures instead of values from an earlier entry.
                double amount;
                try{
                    amount = Double.parseDouble(editTextAddMoney.getText().toString());
                }catch (Exception ignore){
                    amount = 0.0;
                }
                chargeAdapter.setAmount(amount);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });




        Button buttonAdd = findViewById(R.id.buttonAdd);

        chargeAdapter = new ChargeAdapter(this);

        MyList myList = findViewById(R.id.myList);
        myList.setAdapter(chargeAdapter);


        buttonAdd.setOnClickListener(v -> {
            if (lock) {
                return;
            }
            lock = true;

            if (!checkboxTAC.isChecked()) {
                Utility.show(this, "Please checked terms & conditions");
                lock = false;
                return;
            }
            // Checked before parsing only to give a separate message; an empty string would
            // otherwise fail parseDouble.
            if (editTextAddMoney.getText().toString().equals("")) {
                Utility.show(this, "Please enter amount");
                lock = false;
                return;
            }

            double amount;
            try {
                amount = Double.parseDouble(editTextAddMoney.getText().toString());
            } catch (Exception e) {
                Utility.show(this, "Please enter correct amount");
                lock = false;
                return;
            }
            // The message formats min with %s, so a minimum of 100 reads as 100.0.
            if (amount < min) {
                Utility.show(this, String.format("Please enter minimum %s amount", min));
                lock = false;
                return;
            }

            Data data = new Data();
            data.put("amount", amount);

            new SoftProtocol(this, (response, key) -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.optBoolean("status")) {
                        // With an order_token the checkout is started; without one, the reply's
                        // title, message and payment_status go to StatusActivity and this screen
                        // closes.
                        if (jsonObject.has("order_token")) {
                            order_token = jsonObject.optString("order_token");
                            Utility.startPayment(this, jsonObject.optString("token"), order_token, jsonObject.optString("amount"));
                        } else {
                            Intent i = new Intent(this, StatusActivity.class);
                            i.putExtra("title", jsonObject.optString("title"));
                            i.putExtra("message", jsonObject.optString("message"));
                            i.putExtra("type", jsonObject.optBoolean("payment_status"));
                            startActivity(i);
                            finish();
                        }
                    } else {
                        lock = false;
                        Utility.show(this, jsonObject.optString("message"));
                    }
                } catch (JSONException e) {
                    lock = false;
                    Utility.show(this, e);
                }
            }, 1, data.toString(), getString(R.string.please_wait)).start("recharge-init");
        });

        lock = false;
        // The tax request: a false status or bad JSON closes the screen, so the form is never used
        // without the minimum and charges this reply supplies.
        new SoftProtocol(this, (response, key) -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optBoolean("status")) {
                    textViewChargeHead.setText(jsonObject.getString("head"));
                    textViewTAC.setText(Utility.html(jsonObject.getString("tac")));
                    textViewMin.setText(jsonObject.getString("min"));
                    min = jsonObject.getDouble("min_a");

                    JSONArray jsonArray = jsonObject.getJSONArray("charges");
                    chargeAdapter.clear();
                    // Charge percentages are summed for the total row, whose label comes from the
                    // reply's total field; for charges 2 and 1.5 the total row holds 3.5.
                    double charge = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        double lc = jsonObject1.getDouble("charge");
                        charge = charge + lc;
                        chargeAdapter.add(new Charge(jsonObject1.getString("name"), lc));
                    }
                    chargeAdapter.add(new Charge(jsonObject.getString("total"), charge, true));
                    // add does not notify the adapter, so this one call redraws all the rows built
                    // above.
                    chargeAdapter.notifyDataSetChanged();
                } else {
                    lock = false;
                    Utility.show(this, jsonObject.optString("message"));
                    finish();
                }
            } catch (JSONException e) {
                lock = false;
                Utility.show(this, e);
                finish();
            }
        },1, null, getString(R.string.please_wait)).start("tax");
    }


    @Override
    public void onPaymentSuccess(String s) {
        // Both payment callbacks clear the checkout's cached user data before passing the result
        // on to Utility.
        Checkout.clearUserData(this);
        Utility.onPaymentSuccess(this,s);
    }

    @Override
    public void onPaymentError(int i, String s) {
        Checkout.clearUserData(this);
        // The error code and description are not passed on; only the saved order_token is.
        Utility.onPaymentError(this,order_token);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
