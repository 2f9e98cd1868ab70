/*
 * Shows the main screen: a toolbar with a cart badge, a balance label and a button that opens
 * either login or the wallet, above a four-page pager kept in step with a bottom navigation bar.
 * The stored login in SqLite decides whether the user is treated as logged in, while the "balance"
 * request sent through SoftProtocol supplies the balance and cart count. RefreshBalance runs when
 * a page is selected and when the cart screen returns. When the login or wallet screen returns
 * RESULT_OK, the whole activity is recreated, so every view is rebuilt from fresh state.
 */
package fun.dalvelor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.core.Utility;
import fun.dalvelor.home.CartActivity;
import fun.dalvelor.wallet.WalletActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {
    private TextView textViewBalance;
    /**
     * Its tag holds the Integer set by updateLogin: 1 when no login is stored, which opens
     * LoginActivity, and 2 otherwise, which opens WalletActivity.
     */
    private Button buttonRechargeLogin;
    private FrameLayout frameLayoutBadge;
    private TextView textViewBadge;
    private ActivityResultLauncher<Intent> activityResultLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        setSupportActionBar(findViewById(R.id.toolbar));

        this.textViewBalance = findViewById(R.id.textViewBalance);
        this.buttonRechargeLogin = findViewById(R.id.buttonRechargeLogin);
        this.frameLayoutBadge = findViewById(R.id.frameLayoutBadge);
        this.textViewBadge = findViewById(R.id.textViewBadge);

        // The cart screen's result code is ignored, so any return from it re-fetches the balance
        // and badge count.
        ActivityResultLauncher<Intent> cartResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> RefreshBalance());
        this.frameLayoutBadge.setOnClickListener(v -> {
            Intent intent = new Intent(this, CartActivity.class);
            cartResultLauncher.launch(intent);
        });

        // Sets the first state before any server reply, including the button tag that the click
        // listener casts, so it must run before a click can happen.
        updateLogin(null, null);

        // Only RESULT_OK rebuilds the screen. LoginActivity reports RESULT_CANCELED unless login
        // succeeds, so backing out of it changes nothing here.
        this.activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == RESULT_OK)
                recreate();
        });
        buttonRechargeLogin.setOnClickListener(v -> {
            // The cast unboxes the Integer tag and depends on updateLogin having already set one.
            if ((int) v.getTag() == 1) {
                Intent intent = new Intent(this, LoginActivity.class);
                this.activityResultLauncher.launch(intent);
            } else {
                Intent intent = new Intent(this, WalletActivity.class);
                this.activityResultLauncher.launch(intent);
            }
        });

        ViewPager2 viewPager2 = findViewById(R.id.viewPager2);
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(this);
        viewPager2.setAdapter(mainPagerAdapter);

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottomNavigationView);
        // Maps menu item ids to pager positions 0 to 3. Returning false for any other id leaves
        // that item unselected.
        bottomNavigationView.setOnItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.itemHome -> viewPager2.setCurrentItem(0, true);
                case R.id.itemSearch -> viewPager2.setCurrentItem(1, true);
                case R.id.itemWin -> viewPager2.setCurrentItem(2, true);
                case R.id.itemMore -> viewPager2.setCurrentItem(3, true);
                default -> {
                    return false;
                }
            }
            return true;
        });

        // Reverse mapping, so swiping the pager moves the bottom bar's selection and also triggers
        // a balance refresh.
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                switch (position) {
                    case 0 -> bottomNavigationView.setSelectedItemId(R.id.itemHome);
                    case 1 -> bottomNavigationView.setSelectedItemId(R.id.itemSearch);
                    case 2 -> bottomNavigationView.setSelectedItemId(R.id.itemWin);
                    case 3 -> bottomNavigationView.setSelectedItemId(R.id.itemMore);
                }
                RefreshBalance();
            }
        });
    }

    /**
     * A null argument means the value is unknown. A null cart hides the badge and resets it to the
     * zero string, and a null balance hides the label. Both arguments are ignored when no login is
     * stored. For example, balance 250 and cart 3 show "250 RS" and a badge of "3".
     */
    private void updateLogin(Integer balance, Integer cart) {
        if (SqLite.newInstance(this).getLogin() != null) {
            if (cart != null) {
                textViewBadge.setText(String.valueOf(cart));
                frameLayoutBadge.setVisibility(View.VISIBLE);
            } else {
                textViewBadge.setText(R.string._0);
                frameLayoutBadge.setVisibility(View.GONE);
            }

            if (balance != null) {
                textViewBalance.setVisibility(View.VISIBLE);
                // Locale.UK fixes how the digits are formatted, whatever the device locale is.
                textViewBalance.setText(String.format(Locale.UK, "%d RS", balance));
            } else {
                textViewBalance.setVisibility(View.GONE);
            }

            buttonRechargeLogin.setTag(2);
            buttonRechargeLogin.setText(R.string.recharge_withdraw);

        } else {
            textViewBadge.setText(R.string._0);
            frameLayoutBadge.setVisibility(View.GONE);
            textViewBalance.setVisibility(View.GONE);

            buttonRechargeLogin.setTag(1);
            buttonRechargeLogin.setText(R.string.login);
        }
    }

    /**
     * Rebuilds the whole activity, which re-reads the stored login and recreates the pager pages.
     */
    public void RefreshAll() {
        recreate();
    }

    /**
     * Sends a "balance" request with no body and no progress text. The handler acts only when the
     * key equals the 1 passed to the constructor. A reply with status true but login false clears
     * the stored login locally.
     */
    public void RefreshBalance() {
        new SoftProtocol(this, (response, key) -> {
            if (key == 1) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getBoolean("status")) {
                        if (jsonObject.getBoolean("login"))
                            updateLogin(jsonObject.getInt("balance"), jsonObject.getInt("cart"));
                        else {
                            SqLite.newInstance(this).logout();
                            updateLogin(null, null);
                        }
                    } else {
                        // If status is false or the reply cannot be parsed, the display falls back
                        // to the no-data state but the stored login is kept. The server message or
                        // the exception is then shown.
                        updateLogin(null, null);
                        Utility.show(this, jsonObject.getString("message"));
                    }
                } catch (JSONException e) {
                    updateLogin(null, null);
                    Utility.show(this, e);
                }
            }
        }, 1, null, null).start("balance");
    }
}
