/*
 * Lists the user's saved delivery addresses and lets them add, edit or delete one, or pick one as
 * the default. Every server call goes through SoftProtocol. The list fetch in refresh() is
 * answered in onResponse under key 2, while add/update, delete and save-default pass their own
 * reply lambdas with key 1. The form block is shared by add and edit: buttonAdd's tag holds the
 * token of the address being edited, or null when adding. Each successful add, update or delete,
 * and each closing of the form by Back, reloads the list, which also rebuilds the adapter and its
 * selection.
 */
package fun.dalvelor.home;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.Login;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends AppCompatActivity implements OnSoftProtocolListener,
        AddressAdapter.AddressListener {
    private AddressAdapter addressAdapter;
    private Button buttonAdd;
    private EditText editTextAddress;
    private EditText editTextLandmark;
    private EditText editTextMobile;
    private EditText editTextName;
    private LinearLayout linearLayoutAddressBlock;
    private LinearLayout linearLayoutEmpty;
    private RadioGroup radioGroup;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        recyclerView = findViewById(R.id.recyclerView);
        linearLayoutEmpty = findViewById(R.id.linearLayoutEmpty);
        linearLayoutAddressBlock = findViewById(R.id.linearLayoutAddressBlock);
        // Both the form and the empty-state panel start hidden; onResponse shows the empty panel
        // only after the list reply says there is nothing to show.
        linearLayoutAddressBlock.setVisibility(View.GONE);
        linearLayoutEmpty.setVisibility(View.GONE);
        radioGroup = findViewById(R.id.radioGroup);
        editTextAddress = findViewById(R.id.editTextAddress);
        editTextLandmark = findViewById(R.id.editTextLandmark);
        editTextName = findViewById(R.id.editTextName);
        editTextMobile = findViewById(R.id.editTextMobile);
        refresh();
        buttonAdd = findViewById(R.id.buttonAdd);
        // The same button saves both a new address and an edit. Which one is decided by its tag,
        // set to null by OpenAddAddress or to the address token by onEdit.
        buttonAdd.setOnClickListener(v -> {
            String address = Objects.requireNonNull(editTextAddress.getText()).toString();
            String landmark = Objects.requireNonNull(editTextLandmark.getText()).toString();
            String name = Objects.requireNonNull(editTextName.getText()).toString();
            String mobile = Objects.requireNonNull(editTextMobile.getText()).toString();
            // The type is the integer stored as the tag of whichever radio button is checked, so
            // those tags define the type codes; this parse runs before any validation.
            int type = Integer.parseInt(findViewById(radioGroup.getCheckedRadioButtonId()).getTag().toString());
            Data data = new Data();
            // Checks run in the order address, name, mobile. The first failing field shows its
            // message and returns before anything is sent. Landmark is never checked, so an empty
            // one is sent as "".
            if (address.equals("")) {
                Utility.show(this, Utility.pleaseCheck(this, R.string.address));
                return;
            }
            if (name.equals("")) {
                Utility.show(this, Utility.pleaseCheck(this, R.string.name));
                return;
            }
            if (!Utility.checkNumber(mobile)) {
                Utility.show(this, Utility.pleaseCheck(this, R.string.number));
                return;
            }
            // Only the edit path includes a token. After onEdit for an address with token T, the
            // request carries token T and updates that address; after OpenAddAddress no token is
            // sent and a new address is created.
            if (buttonAdd.getTag() != null) {
                data.put("token", buttonAdd.getTag().toString());
            }
            data.put("address", address);
            data.put("landmark", landmark);
            data.put("name", name);
            data.put("mobile", mobile);
            data.put("type", type);
            new SoftProtocol(this, (response, key) -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // optBoolean treats a missing status as false, so the list is reloaded only on
                    // success, while the server's message is shown either way.
                    if (jsonObject.optBoolean("status")) {
                        refresh();
                    }
                    Utility.show(this, jsonObject.optString("message"));
                } catch (JSONException e) {
                    Utility.show(this, e);
                }
            }, 1, data.toString(), getString(R.string.please_wait)).start("update-address");
        });
        findViewById(R.id.buttonAddAddress).setOnClickListener(v -> OpenAddAddress());
        findViewById(R.id.buttonAddAddress1).setOnClickListener(v -> OpenAddAddress());
        findViewById(R.id.buttonSave).setOnClickListener(v -> {
            Data data = new Data();
            // The default comes from the adapter's radio selection. It is null before the list has
            // loaded, or when the server reported an empty default and the user has not tapped a
            // row.
            String token = addressAdapter == null ? null : addressAdapter.getToken();
            if (token == null) {
                Utility.show(this, Utility.pleaseSelect(this, R.string.address));
                return;
            }
            data.put("token", token);
            new SoftProtocol(this, (response, apiKey) -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Utility.show(this, jsonObject.optString("message"));
                    // On success the activity closes; CartActivity re-requests the cart in
                    // onResume, so the newly chosen address shows there.
                    if (jsonObject.optBoolean("status")) {
                        finish();
                    }
                } catch (JSONException e) {
                    Utility.show(this, e);
                }
            }, 1, data.toString(), getString(R.string.please_wait)).start("select-default-address");
        });
    }

    // The address list response arrives in onResponse with key 2
    private void refresh() {
        new SoftProtocol(this, 2, null, getString(R.string.please_wait)).start("address");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routes the toolbar up arrow through onBackPressed, so an open form is closed first
        // instead of leaving the screen.
        onBackPressed();
        return true;
    }

    @Override
    public void onResponse(String response, int key) {
        if (key == 2) {
            try {
                // A list reply always closes the form, whether it follows a save or a plain
                // reload.
                if (linearLayoutAddressBlock.getVisibility() == View.VISIBLE) {
                    linearLayoutAddressBlock.setVisibility(View.GONE);
                }
                JSONObject jsonObject = new JSONObject(response);
                // getBoolean throws when status is missing, which lands in the catch below and
                // shows the empty panel.
                if (jsonObject.getBoolean("status")) {
                    if (jsonObject.has("address")) {
                        linearLayoutEmpty.setVisibility(View.GONE);
                        JSONArray jsonArray = jsonObject.getJSONArray("address");
                        List<Address> addresses = new ArrayList<>();
                        for (int j = 0; j < jsonArray.length(); j++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                            // Server field "number" fills the mobile value and "address_type"
                            // fills the type. Any missing field throws, and the whole list is
                            // treated as failed.
                            Address address = new Address(jsonObject1.getString("token"),
                                    jsonObject1.getString("address"), jsonObject1.getString("landmark"),
                                    jsonObject1.getString("name"), jsonObject1.getString("number"),
                                    jsonObject1.getInt("address_type"));
                            addresses.add(address);
                        }
                        String token = jsonObject.getString("token");
                        // The server's default token preselects a row; an empty string becomes
                        // null, so no row is checked and Save asks the user to select one. A fresh
                        // adapter replaces any earlier one, dropping an unsaved radio choice.
                        addressAdapter = new AddressAdapter(addresses, this, this, "".equals(token) ? null : token);
                        recyclerView.setAdapter(addressAdapter);
                    } else {
                        linearLayoutEmpty.setVisibility(View.VISIBLE);
                    }
                } else {
                    linearLayoutEmpty.setVisibility(View.VISIBLE);
                    Utility.show(this, "Error : " + jsonObject.getString("message"));
                }
            } catch (Exception e) {
                linearLayoutEmpty.setVisibility(View.VISIBLE);
                Utility.show(this, e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu, menu);
        MenuItem itemAdd = menu.findItem(R.id.itemAdd);
        itemAdd.setVisible(true);
        // The action view may lack a view with this id, so the listener and label are set only
        // when it is found.
        Button button = itemAdd.getActionView().findViewById(R.id.button);
        if (button != null) {
            button.setOnClickListener(v -> OpenAddAddress());
            button.setText(R.string.add_new_address);
        }
        return true;
    }

    private void OpenAddAddress() {
        linearLayoutAddressBlock.setVisibility(View.VISIBLE);
        // A new address starts with the logged-in user's stored name and mobile, while address and
        // landmark are cleared and the type is reset to the first option.
        Login login = SqLite.newInstance(this).getLogin();
        editTextName.setText(login.getName());
        editTextMobile.setText(login.getMobile());
        editTextAddress.setText("");
        editTextLandmark.setText("");
        ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        // Clearing the tag puts buttonAdd in add mode, so no token is sent.
        buttonAdd.setTag(null);
        buttonAdd.setText(R.string.add);
    }

    @Override
    public void onEdit(Address address) {
        linearLayoutAddressBlock.setVisibility(View.VISIBLE);
        editTextName.setText(address.getName());
        editTextMobile.setText(address.getMobile());
        editTextLandmark.setText(address.getLandmark());
        editTextAddress.setText(address.getAddress());
        // Type 1 checks the first button, 2 the second and every other type the third, so the
        // type is resubmitted unchanged.
        if (address.getType() == 1) {
            ((RadioButton) radioGroup.getChildAt(0)).setChecked(true);
        } else if (address.getType() == 2) {
            ((RadioButton) radioGroup.getChildAt(1)).setChecked(true);
        } else {
            ((RadioButton) radioGroup.getChildAt(2)).setChecked(true);
        }
        // The tag switches buttonAdd to update mode for this token.
        buttonAdd.setTag(address.getToken());
        buttonAdd.setText(R.string.update);
    }

    @Override
    public void onChange(Address address) {
    }

    @Override
    public void onDelete(Address address) {
        // Deletion needs confirmation; cancel only dismisses the dialog and sends nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.are_you_sure);
        builder.setMessage(R.string.want_to_delete_this_address);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            Data data = new Data();
            data.put("token", address.getToken());
            new SoftProtocol(this, (response, apiKey) -> {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Unlike the add flow, getBoolean here throws on a missing status, and the
                    // catch shows that error.
                    if (jsonObject.getBoolean("status")) {
                        refresh();
                    }
                    Utility.show(this, jsonObject.getString("message"));
                } catch (Exception e) {
                    Utility.show(this, e);
                }
            }, 1, data.toString(), getString(R.string.please_wait)).start("delete-address");
        });
        builder.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open form and reloads the list, discarding the typed text; only a
        // Back with the form hidden leaves the activity.
        if (linearLayoutAddressBlock.getVisibility() == View.VISIBLE) {
            linearLayoutAddressBlock.setVisibility(View.GONE);
            refresh();
        } else {
            super.onBackPressed();
            finish();
        }
    }
}
