/*
 * Shows products in a grid that loads them page by page from the "get-products" request, and
 * reloads from page 1 on resume or on pull-to-refresh. List sends a request keyed by the page
 * number. onResponse accepts only the reply for the current page, clears the grid on page 1 and
 * appends the parsed products. onScroll asks for the next page near the end of the grid, guarded
 * by the loading flag that List sets and onResponse clears. Activities started from the grid
 * return through a result launcher that refreshes the dashboard balance.
 */
package fun.dalvelor.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class HomeFragment extends Fragment implements OnSoftProtocolListener, AbsListView.OnScrollListener {

    private ProductAdapter productAdapter;
    private GridView gridView;
    /**
     * True while a request is out, and also after a page came back with fewer than 10 products;
     * while it is set, scrolling asks for nothing more until the next reload.
     */
    private boolean loading;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Number of the newest page requested, starting at 1; it is also the key that replies are
     * matched against.
     */
    private int page;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        gridView = view.findViewById(R.id.gridView);

        // The launcher must be registered while the fragment is being created, before it starts,
        // as the Activity Result API requires. The callback casts the host to DashboardActivity,
        // so the fragment works only inside that activity.
        ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
                new ActivityResultContracts.
                        StartActivityForResult(),
                result -> {

                    // refresh the balance when the launched activity returns
                    ((DashboardActivity) requireActivity()).RefreshBalance();

                });

        // The launcher is handed to the adapter, which starts the activities whose results arrive
        // in the callback above.
        productAdapter = new ProductAdapter(requireActivity(), resultLauncher);
        gridView.setAdapter(productAdapter);
        gridView.setOnScrollListener(this);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> List(true));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads from page 1 every time the fragment resumes, including after a launched activity
        // returns.
        List(true);
    }

    private void List(boolean reload) {

        // A reload resets to page 1 but leaves the grid as it is until that reply arrives. The
        // spinner is turned on here unless the user already started it by pulling.
        if (reload) {
            page = 1;
            if (!swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        } else {
            // Paging goes up by one per call: after page 1, scrolling asks for page 2, then page
            // 3.
            page++;
        }

        loading = true;

        Data data = new Data();
        data.put("page", page);
        // The page is the request's key, so a reply for a page that a reload replaced is
        // dropped.
        new SoftProtocol(requireActivity(), this, page, data.toString(), null).start("get-products");
    }

    @Override
    public void onResponse(String response, int key) {
        // Only the reply for the current page is used.
        if (key == page) {
            // The spinner stays on until the reply for the current page arrives; a reply for an
            // old page leaves it running.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }

            // Page 1 replaces the grid's content; later pages are appended after what is already
            // there.
            if (page == 1) {
                gridView.smoothScrollToPosition(0);
                productAdapter.clear();
            }

            try {

                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optBoolean("status")) {

                    JSONArray jsonArray = jsonObject.getJSONArray("products");
                    List<Product> products = new ArrayList<>();

                    for (int i = 0; i < jsonArray.length(); i += 1) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        Product product = new Product(
                                jsonObject1.getString("token"),
                                jsonObject1.getString("name"),
                                jsonObject1.getString("photo"),
                                jsonObject1.getString("discount_type"),
                                jsonObject1.getDouble("price"),
                                jsonObject1.getDouble("discount"),
                                jsonObject1.getLong("quantity")
                        );
                        products.add(product);
                    }

                    productAdapter.addAll(products);

                    // A full page has at least 10 products. A shorter page, an error status or a
                    // JSON failure leaves loading true, which ends paging until the next reload.
                    if (products.size() >= 10) {
                        loading = false;
                    }
                } else {
                    Utility.show(requireActivity(), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                // A missing field in any product aborts the whole page, so even the products
                // parsed before it are not added.
                Utility.show(requireActivity(), e);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when five or fewer items remain past the visible window, counted from the first
        // visible one. For example, with 20 items, 8 visible and the first at 7, 20 − 8 = 12 ≤ 7 +
        // 5 = 12, so the next page is requested. The count check keeps a grid of under 10 items
        // from paging.
        if (productAdapter != null &&
                productAdapter.getCount() >= 10 &&
                !loading &&
                (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            List(false);
        }
    }
}
