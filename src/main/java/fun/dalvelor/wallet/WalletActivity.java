/*
 * Loads wallet data from "wallet-details" one page at a time. onResume and pull-to-refresh reload
 * page 1, and onScroll asks for the next page as the user nears the end of the list. onResponse
 * writes the balance and appends the page's rows to WalletAdapter, clearing it first for page 1.
 * The page and loading fields are shared by the request side and onScroll, so scrolling does not
 * start another fetch while one is pending and stops at the last page. The recharge and withdraw
 * buttons open their screens and mark the result as OK.
 */
package fun.dalvelor.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the wallet balance and a paged transaction history. Every page request uses its page as
 * the response key.
 */
public class WalletActivity extends AppCompatActivity implements OnSoftProtocolListener, AbsListView.OnScrollListener
{
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private WalletAdapter walletAdapter;
    private TextView textView;
    /**
     * True from each request until a page with at least 10 rows arrives; a shorter page or an
     * error leaves it true, which stops scroll paging until the next refresh.
     */
    private boolean loading;
    /**
     * Page last requested: 1 after a reset, and incremented before each scroll fetch.
     */
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);

        textView = findViewById(R.id.textView);
        listView = findViewById(R.id.listView);
        walletAdapter = new WalletAdapter(this);
        listView.setAdapter(walletAdapter);
        listView.setOnScrollListener(this);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> List(true));

        findViewById(R.id.buttonRecharge).setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, AddMoneyActivity.class);
            startActivity(intent);
            // The result stays RESULT_CANCELED unless one of these buttons was used.
            setResult(Activity.RESULT_OK);
        });
        findViewById(R.id.buttonWithdraw).setOnClickListener(v -> {
            Intent intent = new Intent(WalletActivity.this, WithdrawActivity.class);
            startActivity(intent);
            setResult(Activity.RESULT_OK);
        });
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading on every resume also refreshes the balance and history when returning from the
        // recharge or withdraw screen.
        List(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    private void List(boolean resetPage)
    {
        try {
            if (resetPage) {
                page = 1;
                if (!swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            } else {
                // The page advances before the request is sent, so it counts requests rather than
                // pages received.
                page = page + 1;
            }

            loading = true;

            Data data = new Data();
            data.put("page", page);
            // The page is the request's key, so a reply for a page that a refresh replaced is
            // dropped.
            new SoftProtocol(this,page,data.toString(),null).start("wallet-details");
        } catch (Exception e) {
            Utility.show(this, e);
        }
    }

    @Override
    public void onResponse(String response, int key)
    {
        if (key == page) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Page 1 replaces the list, and the list scrolls back to the top.
            if (page == 1) {
                listView.smoothScrollToPosition(0);
                walletAdapter.clear();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.getBoolean("status")) {

                    // Locale.UK fixes the decimal point, so a balance of 1234.5 shows as the rupee
                    // sign followed by 1234.50.
                    textView.setText(String.format(Locale.UK, "\u20B9%.2f",jsonObject.getDouble("balance")));

                    JSONArray jsonArray = jsonObject.getJSONArray("wallet_details");
                    List<Wallet> wallets = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                        wallets.add(new Wallet(
                                jsonObject1.getString("txn_id"),
                                jsonObject1.getString("remark"),
                                jsonObject1.getString("date"),
                                jsonObject1.getDouble("amount"),
                                jsonObject1.getDouble("tax"),
                                jsonObject1.getInt("status")
                        ));
                    }
                    walletAdapter.addAll(wallets);
                    if (wallets.size() >= 10) {
                        loading = false;
                    }
                } else {
                    Utility.show(this, "Error : " + jsonObject.getString("message"));
                }
            } catch (Exception e) {
                Utility.show(this, e);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (walletAdapter != null && walletAdapter.getCount() >= 10 && !loading) {
            // Fetches when the rows outside the visible window number at most the first visible
            // index plus five: with 10 rows, 6 visible and the first at 0, 4 <= 5 triggers page 2.
            if ((totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
                List(false);
            }
        }
    }
}
