/*
 * Shows a searchable product grid that loads from the server page by page. A fresh load (resume,
 * pull-to-refresh, or a submitted or cleared query) resets to page 1; scrolling near the bottom
 * asks for the next page. Each request carries its page number as the reply key, and `onResponse`
 * accepts only the reply for the current page. Page 1 replaces the grid; later pages are added to
 * it. The `loading` flag gates further paging: it is cleared only when a reply returns at least 10
 * products. Returning from a product screen asks the hosting `DashboardActivity` to refresh the
 * balance.
 */
package fun.dalvelor.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fun.dalvelor.DashboardActivity;
import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Fragment
 */
public class SearchFragment extends Fragment implements OnSoftProtocolListener, AbsListView.OnScrollListener {
    private GridView gridView;
    private ProductAdapter productAdapter;
    /**
     * True while a request is pending, and it stays true after a short page, a failed status or a
     * parse error; this stops `onScroll` from paging until a fresh load.
     */
    private boolean loading;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the user first searches, and set to "" when the query is cleared or closed.
     */
    private String search;
    /**
     * Page number of the latest request, starting at 1; it is also that request's reply key.
     */
    private int page;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        gridView = view.findViewById(R.id.gridView);
        // The cast requires this fragment to be hosted by `DashboardActivity`; the balance is
        // refreshed on every return from the product screen, whatever the result.
        productAdapter = new ProductAdapter(requireActivity(), registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> ((DashboardActivity)requireActivity()).RefreshBalance()));
        gridView.setAdapter(productAdapter);
        gridView.setOnScrollListener(this);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> List(true));
        SearchView searchView = view.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search = query;
                List(true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only clearing the text reloads; other typing waits for submit. Returning false
                // leaves the SearchView's default handling in place.
                if (newText.isEmpty()) {
                    search = "";
                    List(true);
                }
                return false;
            }
        });
        searchView.setOnCloseListener(() -> {
            search = "";
            List(true);
            return true;
        });
        return view;
    }

    /**
     * Resume handler
     */
    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads from page 1, so pages loaded earlier by scrolling are dropped.
        List(true);
    }

    /**
     * Fetch the list of products from server
     */
    private void List(boolean fresh) {
        if (fresh) {
            page = 1;
            // The spinner is started only if it isn't already showing, as it is during a
            // pull-to-refresh.
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } else {
            page++;
        }
        loading = true;
        Data data = new Data();
        data.put("page", page);
        // The search field is omitted until the user has searched; after clearing, "" is sent.
        if (search != null) {
            data.put("search", search);
        }
        // The page is the request's key, so a reply for a page that a fresh load replaced is
        // dropped.
        new SoftProtocol(requireActivity(), SearchFragment.this, page, data.toString(), null).start("get-products");
    }

    /**
     * Response handler for soft protocol
     */
    @Override
    public void onResponse(String response, int key) {
        if (key == page) {
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            // A page 1 reply clears the grid and scrolls to the top before adding items, so a
            // fresh load replaces the list instead of appending to it.
            if (page == 1) {
                gridView.smoothScrollToPosition(0);
                productAdapter.clear();
            }
            try {
                JSONObject json = new JSONObject(response);
                if (json.optBoolean("status")) {
                    JSONArray productArray = json.getJSONArray("products");
                    List<Product> products = new ArrayList<>();
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject productJson = productArray.getJSONObject(i);
                        products.add(new Product(
                                productJson.getString("token"),
                                productJson.getString("name"),
                                productJson.getString("photo"),
                                productJson.getString("discount_type"),
                                productJson.getDouble("price"),
                                productJson.getDouble("discount"),
                                productJson.getLong("quantity")));
                    }
                    productAdapter.addAll(products);
                    // Fewer than 10 products is treated as the last page, so `loading` stays true
                    // and scrolling asks for nothing more.
                    if (products.size() >= 10) {
                        loading = false;
                    }
                } else {
                    Utility.show(requireActivity(), json.getString("message"));
                }
            } catch (JSONException e) {
                Utility.show(requireActivity(), e);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Asks for the next page when the grid already holds at least 10 items, nothing is
        // pending, and at most 5 rows lie below the visible ones. For example, with 20 items, 6
        // visible and the first visible at 9, 14 ≤ 14 and the next page loads.
        if (productAdapter != null && productAdapter.getCount() >= 10 && !loading && totalItemCount - visibleItemCount <= 5 + firstVisibleItem) {
            List(false);
        }
    }

}
