/*
 * Builds the More screen. The header shows the saved login's name, email and mobile, or a
 * demo-user placeholder in all three when no login is stored, along with the build's version name.
 * Below it is a list of menu rows. Taps on rows come back through onClickMenu, which switches on
 * the numeric row id to open a page, the wallet, a share sheet or the logout flow. Logout is
 * offered only when a login exists; confirming it calls the server and, on success, clears the
 * local login and asks the dashboard to refresh.
 */
package fun.dalvelor.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import fun.dalvelor.BuildConfig;
import fun.dalvelor.DashboardActivity;
import fun.dalvelor.R;
import fun.dalvelor.core.Login;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.SqLite;
import fun.dalvelor.core.Utility;
import fun.dalvelor.wallet.WalletActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreFragment extends Fragment implements MenuAdapter.OnMenuClickListener
{
    /**
     * Host context saved in onAttach; every intent, dialog and cast below uses it, so they only
     * work while the fragment is attached.
     */
    private Context context;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_more, container, false);

        TextView textViewName = view.findViewById(R.id.textViewName);
        TextView textViewMobile = view.findViewById(R.id.textViewMobile);
        TextView textViewEmail = view.findViewById(R.id.textViewEmail);
        // The login is read once per view creation; null means no stored session, which switches
        // the header to demo text and, further down, leaves out the Logout row.
        Login login = SqLite.newInstance(getActivity()).getLogin();
        if (login != null) {
            textViewName.setText(login.getName());
            textViewEmail.setText(login.getEmail());
            textViewMobile.setText(login.getMobile());
        } else {
            textViewName.setText(R.string.demo_user);
            textViewEmail.setText(R.string.demo_user);
            textViewMobile.setText(R.string.demo_user);
        }

        TextView textViewVersion = view.findViewById(R.id.textViewVersion);
        textViewVersion.setText(BuildConfig.VERSION_NAME);

        ListView listView = view.findViewById(R.id.listView);

        // Row ids 1 to 7 are the keys onClickMenu switches on, so changing an id here means
        // changing the matching case there.
        List<Menu> menus = new ArrayList<>();
        menus.add(new Menu(1, "About", "About our company", R.drawable.ic_info));
        menus.add(new Menu(2, "Share", "Share this app and help other", R.drawable.ic_share));
        menus.add(new Menu(3, "Wallet", "Wallet for fast payment", R.drawable.ic_wallet));
        menus.add(new Menu(4, "Terms & Conditions", "Terms for use app", R.drawable.ic_t_and_c));
        menus.add(new Menu(5, "Privacy Policy", "Guideline about information", R.drawable.ic_pp));
        menus.add(new Menu(6, "Return Policy", "Policy of return/replace & cancel", R.drawable.ic_return));

        if (login != null) {
            menus.add(new Menu(7, "Logout", "Exit from our application", R.drawable.ic_logout));
        }

        // Passing this fragment as the listener is what routes row taps to onClickMenu.
        MenuAdapter menuAdapter = new MenuAdapter( menus, this, getActivity());
        listView.setAdapter(menuAdapter);

        ((AppCompatActivity) context).setTitle(R.string.more);

        return view;
    }

    @Override
    public void onClickMenu(Menu menu) {
        // Ids 1, 4, 5 and 6 all open PageActivity and differ only in the general_key extra (4, 1,
        // 2 and 3); an id with no case does nothing.
        switch (menu.getId()) {
            case 1:
                Intent intent = new Intent(context, PageActivity.class);
                intent.putExtra("general_key", 4);
                startActivity(intent);
                break;
            case 2:
                share();
                break;
            case 3:
                startActivity(new Intent(context, WalletActivity.class));
                break;
            case 4: {
                Intent i = new Intent(context, PageActivity.class);
                i.putExtra("general_key", 1);
                startActivity(i);
                break;
            }
            case 5: {
                Intent i = new Intent(context, PageActivity.class);
                i.putExtra("general_key", 2);
                startActivity(i);
               break;
            }
            case 6: {
                Intent i = new Intent(context, PageActivity.class);
                i.putExtra("general_key", 3);
                startActivity(i);
                break;
            }
            case 7:
                logout();
                break;
        }
    }

    private void logout() {
        // Asks for confirmation first; Cancel only dismisses, and nothing is sent until Logout is
        // pressed.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Are you sure?");
        builder.setMessage("Want to logout from " + getString(R.string.app_name) + " APP.");
        builder.setPositiveButton("Logout",
                (d, v) -> new SoftProtocol(context, (response, key) -> {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // Only a true status clears the stored login and calls RefreshAll, and
                        // that cast needs the fragment to be hosted by DashboardActivity;
                        // otherwise the server's message is shown and the login stays.
                        if (jsonObject.optBoolean("status")) {
                            SqLite.newInstance(context).logout();
                            ((DashboardActivity) context).RefreshAll();
                        } else {
                            Utility.show(context, jsonObject.optString("message"));
                        }
                    } catch (JSONException e) {
                        // A response that is not valid JSON lands here and is reported, leaving
                        // the session untouched.
                        Utility.show(context, e);
                    }
                }, 1, null, getString(R.string.please_wait)).start("logout/fun.dalvelor"));
        builder.setNegativeButton("Cancel", (d, v) -> d.dismiss());
        builder.show();
    }



    private void share() {

        // Plain-text ACTION_SEND carrying the store listing text; the system lets the user pick
        // the app that receives it.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "Hey check out my app at: https://play.google.com/store/apps/details?id=fun.dalvelor");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
}
