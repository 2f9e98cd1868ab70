/*
 * Lets the user request a payout to a UPI ID or a bank account after checking the amount against
 * limits that the server supplies. onCreate first asks the server, under "tax-withdraw", for the
 * charge heading, terms text, minimum, balance and charge lines, which fill min, balance and the
 * charge list. Typing an amount passes it to chargeAdapter. Tapping withdraw validates the form,
 * sends a "withdraw-init" request, and on success opens the history screen and closes this one.
 * The lock flag blocks a second submission while one is being checked or is still waiting for its
 * reply.
 */
package fun.dalvelor.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.MyList;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;
import fun.dalvelor.more.PageActivity;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawActivity extends AppCompatActivity {
    private RadioGroup radioGroup;
    private EditText editTextAmount, editTextAccountNumber, editTextIFSC, editTextName, editTextUPI;
    /**
     * Set at the start of a withdraw tap and cleared on every early return and in both outcomes of
     * the reply, so a double tap cannot send two requests.
     */
    private boolean lock;
    /**
     * Payout type read from the checked radio button's tag and sent as "type"; it also decides
     * which input fields are validated.
     */
    private int type;
    private TextView textViewHistory, textViewTAC, textViewChargeHead, textViewMin, textViewBalance;
    /**
     * Numeric limits from the "min_a" and "balance_a" fields of the "tax-withdraw" reply; both
     * stay 0 until that reply arrives.
     */
    private double min, balance;
    private LinearLayout linearLayoutAccount, linearLayoutUPI;
    private ChargeAdapter chargeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        linearLayoutAccount = findViewById(R.id.linearLayoutAccount);
        linearLayoutUPI = findViewById(R.id.linearLayoutUPI);
        editTextAmount = findViewById(R.id.editTextAmount);
        editTextAccountNumber = findViewById(R.id.editTextAccountNumber);
        editTextIFSC = findViewById(R.id.editTextIFSC);
        editTextName = findViewById(R.id.editTextName);
        editTextUPI = findViewById(R.id.editTextUPI);
        radioGroup = findViewById(R.id.radioGroup);
        // Registered before the first button is checked below, so the initial check runs this
        // listener and sets type and the visible layout.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // the checked button's tag holds the payout type: 1 = UPI, otherwise bank account
            type = Integer.parseInt(findViewById(radioGroup.getCheckedRadioButtonId())
                    .getTag().toString());
            if (type == 1) {
                linearLayoutUPI.setVisibility(View.VISIBLE);
                linearLayoutAccount.setVisibility(View.GONE);
            } else {
                linearLayoutUPI.setVisibility(View.GONE);
                linearLayoutAccount.setVisibility(View.VISIBLE);
            }
        });
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        Button buttonWithdraw = findViewById(R.id.buttonWithdraw);
        textViewTAC = findViewById(R.id.textViewTAC);
        textViewTAC.setOnClickListener(v -> {
            Intent intent = new Intent(this, PageActivity.class);
            // Selects which page PageActivity shows; 1 is the value used for the terms link.
            intent.putExtra("general_key", 1);
            startActivity(intent);
        });
        CheckBox checkboxTAC = findViewById(R.id.checkboxTAC);
        buttonWithdraw.setOnClickListener(v -> {
            if (!lock) {
                lock = true;
                if (!checkboxTAC.isChecked()) {
                    Utility.show(this, "Please checked terms & conditions");
                    lock = false;
                    return;
                }
                // An empty field is reported separately; any other unparsable text, such as "12a",
                // is caught below as an incorrect amount.
                if (editTextAmount.getText().toString().equals("")) {
                    Utility.show(this, "Please enter amount");
                    lock = false;
                    return;
                }
                double amount;
                try {
                    amount = Double.parseDouble(editTextAmount.getText().toString());
                } catch (Exception e) {
                    Utility.show(this, "Please enter correct amount");
                    lock = false;
                    return;
                }
                // Until the limits arrive, min and balance are both 0, so an amount of 50 passes
                // the minimum but fails here as above the 0.00 maximum.
                if (amount < min) {
                    // Locale.UK fixes the decimal point, so a min of 100 reads "Please enter
                    // minimum 100.00 amount" whatever the device locale.
                    Utility.show(this, String.format(Locale.UK,"Please enter minimum %.2f amount", min));
                    lock = false;
                    return;
                } else if (amount > balance) {
                    Utility.show(this, String.format(Locale.UK, "Please enter maximum %.2f amount",
                            balance));
                    lock = false;
                    return;
                }
                // The fields of the type that is not chosen stay empty and are still sent, so a
                // UPI request carries an, ifsc and name as "".
                String an = "", ifsc = "", name = "", upi = "";
                if (type == 1) {
                    upi = editTextUPI.getText().toString();
                    if (upi.equals("")) {
                        Utility.show(this, Utility.pleaseCheck(this, R.string.upi_id));
                        lock = false;
                        return;
                    }
                } else {
                    an = editTextAccountNumber.getText().toString();
                    if (an.equals("")) {
                        Utility.show(this, Utility.pleaseCheck(this, R.string.account_number));
                        lock = false;
                        return;
                    }
                    ifsc = editTextIFSC.getText().toString();
                    if (ifsc.equals("")) {
                        Utility.show(this, Utility.pleaseCheck(this, R.string.ifsc));
                        lock = false;
                        return;
                    }
                    name = editTextName.getText().toString();
                    if (name.equals("")) {
                        Utility.show(this, Utility.pleaseCheck(this, R.string.account_holder_name));
                        lock = false;
                        return;
                    }
                }
                Data data = new Data();
                data.put("amount", amount);
                data.put("type", type);
                data.put("an", an);
                data.put("ifsc", ifsc);
                data.put("name", name);
                data.put("upi", upi);
                // The reply is handled only here, and both branches clear lock so the button works
                // again after any result.
                new SoftProtocol(this, (response, apiKey) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        lock = false;
                        Utility.show(this, jsonObject.optString("message"));
                        // On success the history screen replaces this one, so Back from the
                        // history does not return to a filled-in form.
                        if (jsonObject.optBoolean("status")) {
                            Intent intent = new Intent(this, WithdrawHistoryActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        lock = false;
                        Utility.show(this, e);
                    }
                }, 1, data.toString(), getString(R.string.please_wait)).start("withdraw-init");
            }
        });
        lock = false;
        textViewHistory = findViewById(R.id.textViewHistory);
        textViewHistory.setText(Utility.html("<u>" + getString(R.string.transaction_history) + "</u>"));
        textViewHistory.setOnClickListener(v -> {
            Intent intent = new Intent(this, WithdrawHistoryActivity.class);
            startActivity(intent);
        });
        textViewChargeHead = findViewById(R.id.textViewChargeHead);
        textViewMin = findViewById(R.id.textViewMin);
        textViewBalance = findViewById(R.id.textViewBalance);
        editTextAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty or unparsable text, including a lone ".", falls back to 0, so the charge
                // list always gets a number.
                double amount = 0;
                try {
                    amount = Double.parseDouble(editTextAmount.getText().toString());
                } catch (Exception ignored) {

                }
                chargeAdapter.setAmount(amount);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Created after the watcher is attached, but the watcher fires only on later edits, so
        // chargeAdapter is set before it is used.
        chargeAdapter = new ChargeAdapter(this);
        MyList myList = findViewById(R.id.myList);
        myList.setAdapter(chargeAdapter);
        new SoftProtocol(this, (response, apiKey) -> {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optBoolean("status")) {
                    // The getString and getDouble calls throw when a key is missing, which lands
                    // in the catch below and closes the screen.
                    textViewChargeHead.setText(jsonObject.getString("head"));
                    textViewTAC.setText(Utility.html(jsonObject.getString("tac")));
                    textViewMin.setText(jsonObject.getString("min"));
                    // The plain keys carry display text, while the "_a" keys carry the numbers
                    // used for validation.
                    min = jsonObject.getDouble("min_a");
                    balance = jsonObject.getDouble("balance_a");
                    textViewBalance.setText(jsonObject.getString("balance"));
                    JSONArray jsonArray = jsonObject.getJSONArray("charges");
                    // Cleared before the rows are added, so a repeated reply does not duplicate
                    // charge lines.
                    chargeAdapter.clear();
                    double charge = 0;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        double ch = jsonObject1.getDouble("charge");
                        // Running sum for the closing row, for example charges 5 and 2.5 give a
                        // total row of 7.5.
                        charge += ch;
                        chargeAdapter.add(new Charge(jsonObject1.getString("name"), ch));
                    }
                    // The total row is added last with the extra true argument, under the label
                    // taken from "total".
                    chargeAdapter.add(new Charge(jsonObject.getString("total"), charge, true));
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
        }, 1, null, getString(R.string.please_wait)).start("tax-withdraw");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
