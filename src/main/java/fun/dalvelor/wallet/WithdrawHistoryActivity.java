/*
 * Lists the user's withdraw requests a page at a time, as rows drawn by WithdrawAdapter. Each time
 * the screen resumes, and on each swipe-to-refresh, it asks again for page 1. Scrolling near the
 * end asks for the next page. Replies arrive in onResponse, keyed by the page number they asked
 * for. The loading flag and the page counter are shared by List, onResponse and onScroll to keep
 * at most one next-page request open at a time.
 */
package fun.dalvelor.wallet;

import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class WithdrawHistoryActivity extends AppCompatActivity implements OnSoftProtocolListener, AbsListView.OnScrollListener {
    /**
     * Page most recently requested; a reply is used only if its key still matches this.
     */
    private int page;
    private ListView listView;
    private WithdrawAdapter withdrawAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Blocks onScroll from asking for more pages; only a reply with a full page of 10 or more
     * clears it.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);
        setSupportActionBar(findViewById(R.id.toolbar));
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        listView = findViewById(R.id.listView);
        withdrawAdapter = new WithdrawAdapter(this);
        listView.setAdapter(withdrawAdapter);
        listView.setOnScrollListener(this);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> List(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, which also gives the first load because onCreate does not
        // request anything.
        List(true);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * True restarts at page 1 with the spinner, false asks for the next page. loading is set true
     * here so onScroll cannot request again before the response.
     */
    private void List(boolean reload) {
        try {
            if (reload) {
                page = 1;
                if (!swipeRefreshLayout.isRefreshing())
                    swipeRefreshLayout.setRefreshing(true);
            } else
                page++;
            loading = true;
            Data data = new Data();
            data.put("page", page);
            // The page is the request's key, so a reply for a page that a refresh replaced is
            // dropped.
            new SoftProtocol(this, page, data.toString(), null).start("get-withdraws");
        } catch (Exception e) {
            Utility.show(this, e);
        }
    }

    @Override
    public void onResponse(String response, int key) {
        // A reply whose page no longer matches is dropped, and the refresh spinner and loading are
        // left as they are.
        if (key == page) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // The list is cleared only when page 1's reply arrives, so the old rows stay visible
            // while a refresh is in progress.
            if (page == 1) {
                listView.smoothScrollToPosition(0);
                withdrawAdapter.clear();
            }
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.getBoolean("status")) {
                    JSONArray jsonArray = jsonObject.getJSONArray("withdraws");
                    List<Withdraw> withdraws = new ArrayList<>();
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(j);
                        withdraws.add(new Withdraw(jsonObject1.getString("withdraw_id"),
                                jsonObject1.getString("detail"),
                                jsonObject1.getString("date"),
                                jsonObject1.getDouble("amount"),
                                jsonObject1.getInt("status")));
                    }
                    withdrawAdapter.addAll(withdraws);
                    // a full page means more may follow
                    if (withdraws.size() >= 10)
                        loading = false;
                } else {
                    Utility.show(this, "Error : " + jsonObject.getString("message"));
                }
            } catch (Exception e) {
                Utility.show(this, e);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page when the list nears its end
        if (withdrawAdapter != null && withdrawAdapter.getCount() >= 10 && !loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            List(false);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
