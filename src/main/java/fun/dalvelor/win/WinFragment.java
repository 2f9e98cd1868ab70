/*
 * Runs one betting screen: onResume requests the current game (reply key 1), and onResponse
 * rebuilds the point tabs and colour buttons, stores game_id and starts a countdown from the
 * reply's td value. Selecting a tab stores point_id and requests that point's history (reply key
 * 2), which fills ResultAdapter. Number and colour buttons open a stake dialog whose submit sends
 * game_id, point_id, choice and amount through SoftProtocol. The countdown disables every choice
 * once 30 or fewer seconds remain and queues a new game request at zero; onPause cancels the timer
 * and clears the built views.
 */
package fun.dalvelor.win;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import fun.dalvelor.DashboardActivity;
import fun.dalvelor.R;
import fun.dalvelor.core.Data;
import fun.dalvelor.core.OnSoftProtocolListener;
import fun.dalvelor.core.SoftProtocol;
import fun.dalvelor.core.Utility;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WinFragment extends Fragment implements OnSoftProtocolListener {
    /**
     * Each button's tag must parse as an int, which onNumberClick uses as the chosen number.
     */
    private final Button[] buttons = new Button[10];
    private TextView textViewM1, textViewM2, textViewS1, textViewS2, textViewGameId;
    private LinearLayout linearLayoutColors;
    /**
     * One params object shared by every colour button: zero width with weight 1 splits the row
     * evenly, with 5 px side margins.
     */
    private LinearLayout.LayoutParams layoutParams;
    private CountDownTimer countDownTimer;
    /**
     * Stays 0 until a game reply arrives, and submit refuses to send while it is 0.
     */
    private long game_id;
    /**
     * Set from the selected tab's tag; while it is 0, submit also refuses to send.
     */
    private int point_id;
    private ResultAdapter resultAdapter;
    private TabLayout tabLayout;
    /**
     * Last state applied by changeAll; null forces the next call to apply whatever it is given.
     */
    private Boolean enable;
    /**
     * Used only for the delayed reload posted at zero, so stopAndClear can drop it with
     * removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_win, container, false);
        linearLayoutColors = view.findViewById(R.id.linearLayoutColors);
        ListView listViewHistory = view.findViewById(R.id.listViewHistory);
        resultAdapter = new ResultAdapter();
        listViewHistory.setAdapter(resultAdapter);
        layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        layoutParams.leftMargin = 5;
        layoutParams.rightMargin = 5;
        tabLayout = view.findViewById(R.id.tabLayout);
        // The first tab added to the emptied TabLayout becomes selected and lands here, which
        // loads its history; tabs without a tag are ignored.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab.getTag() != null) {
                    point_id = (int) tab.getTag();
                    GetHistory();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        textViewM1 = view.findViewById(R.id.textViewM1);
        textViewM2 = view.findViewById(R.id.textViewM2);
        textViewS1 = view.findViewById(R.id.textViewS1);
        textViewS2 = view.findViewById(R.id.textViewS2);
        textViewGameId = view.findViewById(R.id.textViewGameId);
        buttons[0] = view.findViewById(R.id.button0);
        buttons[1] = view.findViewById(R.id.button1);
        buttons[2] = view.findViewById(R.id.button2);
        buttons[3] = view.findViewById(R.id.button3);
        buttons[4] = view.findViewById(R.id.button4);
        buttons[5] = view.findViewById(R.id.button5);
        buttons[6] = view.findViewById(R.id.button6);
        buttons[7] = view.findViewById(R.id.button7);
        buttons[8] = view.findViewById(R.id.button8);
        buttons[9] = view.findViewById(R.id.button9);
        // All ten buttons must exist in the layout, or this loop hits a null.
        for (Button button : buttons) {
            button.setOnClickListener(this::onNumberClick);
        }
        return view;
    }

    public void onNumberClick(View view) {
        // A null name marks a number bet, and the title uses the primary colour because numbers
        // carry no colour of their own.
        showDialog(Integer.parseInt(view.getTag().toString()), null, ContextCompat.getColor(requireActivity(), R.color.colorPrimary));
    }

    /**
     * id is sent as color_number; name is null for a number and is the colour's label otherwise,
     * and that null check picks the texts and the bet type.
     */
    private void showDialog(int id, String name, int color) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = LayoutInflater.from(requireActivity());
        View view = inflater.inflate(R.layout.dialog_play, new FrameLayout(requireActivity()), false);
        TextView textViewTitle = view.findViewById(R.id.textViewTitle);
        textViewTitle.setBackgroundColor(color);
        textViewTitle.setText(String.format("Play on %s", name != null ? name : String.valueOf(id)));
        TextView textViewChoiceHead = view.findViewById(R.id.textViewChoiceHead);
        TextView textViewChoiceValue = view.findViewById(R.id.textViewChoiceValue);
        TextView textViewTotal = view.findViewById(R.id.textViewTotal);
        textViewTotal.setText(R.string._0_rs);
        // The running total lives in this view's tag as an Integer starting at 0; the step buttons
        // and submit both read it from here.
        textViewTotal.setTag(0);
        if (name != null) {
            textViewChoiceHead.setText(R.string.selected_color);
            textViewChoiceValue.setText(name);
        } else {
            textViewChoiceHead.setText(R.string.selected_number);
            textViewChoiceValue.setText(String.format(Locale.UK, "Number %d", id));
        }
        View.OnClickListener onClickListener = v -> {
            int total = (int) textViewTotal.getTag();
            // Each step button's tag holds a signed amount, and a negative one subtracts only when
            // the total covers it, so the total never drops below 0: with total 40, a step of -50
            // leaves 40 while -10 gives 30.
            int step = Integer.parseInt(v.getTag().toString());
            if (step < 0) {
                step = -step;
                if (total >= step) {
                    total -= step;
                }
            } else {
                total += step;
            }
            textViewTotal.setTag(total);
            textViewTotal.setText(String.format(Locale.UK, "%d RS", total));
        };
        view.findViewById(R.id.buttonAdd10).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonAdd50).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonSub10).setOnClickListener(onClickListener);
        view.findViewById(R.id.buttonSub50).setOnClickListener(onClickListener);
        builder.setView(view);
        builder.setNegativeButton(R.string.close, (dialog, which) -> dialog.dismiss());
        // A null listener here, with the real one attached after show(), keeps the dialog open
        // when validation fails, because a builder listener would dismiss it on every press.
        builder.setPositiveButton(R.string.submit, null);
        // Not cancelable, so only Close or a successful submit dismisses the dialog.
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton returns the positive button only after show(), which is why this step follows
        // it.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            int total = (int) textViewTotal.getTag();
            if (total == 0) {
                Utility.show(requireActivity(), "Total amount should be greater than 0");
                return;
            }
            if (game_id == 0) {
                Utility.show(requireActivity(), "Something is wrong.");
                return;
            }
            if (point_id == 0) {
                Utility.show(requireActivity(), "Something is wrong.");
                return;
            }
            Data data = new Data();
            data.put("game_id", game_id);
            data.put("point_id", point_id);
            // Type 1 marks a number bet and type 2 a colour bet, chosen by whether a name was
            // given.
            data.put("type", (name == null ? 1 : 2));
            data.put("color_number", id);
            data.put("amount", total);
            // The dialog closes and the balance refreshes only when status is true; otherwise the
            // message is shown and the dialog stays open for another try.
            new SoftProtocol(requireActivity(), (json, key) -> {
                if (key == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        Utility.show(requireActivity(), jsonObject.getString("message"));
                        if (jsonObject.optBoolean("status")) {
                            alertDialog.dismiss();
                            ((DashboardActivity) requireActivity()).RefreshBalance();
                        }
                    } catch (JSONException e) {
                        Utility.show(requireActivity(), e);
                    }
                    v.setTag(null);
                }
            }, 1, data.toString(), getString(R.string.please_wait)).start("play");
        });
    }

    /**
     * The ButtonInfo tag set in getButton supplies the colour id and parsed colour, and the
     * button's text becomes the name, so the dialog treats this as a colour bet.
     */
    public void onColorClick(View view) {
        ButtonInfo buttonInfo = (ButtonInfo) view.getTag();
        showDialog(buttonInfo.id, ((Button) view).getText().toString(), buttonInfo.color);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Each resume fetches the game again, since onPause cancelled the timer and removed the
        // views built from the last reply.
        GetData();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAndClear();
    }

    /**
     * Removing the tabs and colour buttons lets the next game response rebuild them without
     * duplicates. A reload queued at zero is dropped too.
     */
    private void stopAndClear() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        handler.removeCallbacksAndMessages(null);
        linearLayoutColors.removeAllViews();
        tabLayout.removeAllTabs();
        changeAll(false);
        enable = null;
    }

    /**
     * Key 1 routes the reply to the game branch of onResponse; no body or wait message is passed.
     */
    private void GetData() {
        new SoftProtocol(requireActivity(), this, 1, null, null).start("win");
    }

    /**
     * A time of 0 or less means the round is already over, so the game is requested again at once
     * instead of starting a timer.
     */
    private void startTimer(long time) {
        if (time <= 0) {
            GetData();
            return;
        }
        countDownTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                remaining((int) (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    /**
     * Splits whole seconds into two minute digits and two second digits: 125 gives min 2 and sec
     * 5, shown as 0 2 0 5.
     */
    private void remaining(int remaining) {
        int min = remaining / 60, sec = remaining % 60, min1, min2, sec1, sec2;
        min1 = min / 10;
        min2 = min % 10;
        sec1 = sec / 10;
        sec2 = sec % 10;
        textViewM1.setText(String.valueOf(min1));
        textViewM2.setText(String.valueOf(min2));
        textViewS1.setText(String.valueOf(sec1));
        textViewS2.setText(String.valueOf(sec2));
        // At zero the reload is posted through handler so stopAndClear can cancel it; otherwise
        // choices stay enabled only above 30 seconds, so 31 enables and 30 disables.
        if (remaining == 0) {
            handler.postDelayed(this::GetData, 1000);
        } else {
            changeAll(remaining > 30);
        }
    }

    /**
     * Applies the state to the colour buttons, number buttons and timer digits, and skips the work
     * when it matches the last state applied.
     */
    private void changeAll(boolean enable) {
        if (this.enable != null && enable == this.enable) {
            return;
        }
        this.enable = enable;
        for (int i = 0; i < linearLayoutColors.getChildCount(); i++) {
            linearLayoutColors.getChildAt(i).setEnabled(enable);
        }
        textViewM1.setEnabled(enable);
        textViewM2.setEnabled(enable);
        textViewS1.setEnabled(enable);
        textViewS2.setEnabled(enable);
        for (Button button : buttons) {
            button.setEnabled(enable);
        }
    }

    /**
     * The point id is stored as the tab's tag, which the tab listener reads back as point_id.
     */
    private TabLayout.Tab getTab(TabLayout tabLayout, String name, int id) {
        TabLayout.Tab tabItem = tabLayout.newTab();
        tabItem.setTag(id);
        tabItem.setText(name);
        return tabItem;
    }

    /**
     * The tag carries the colour id and the parsed colour for onColorClick, and Color.parseColor
     * throws on a string it cannot read.
     */
    private Button getButton(LinearLayout.LayoutParams layoutParams, String text, String color, int id) {
        Button button = new Button(requireActivity());
        button.setText(text);
        int colorInt = Color.parseColor(color);
        button.setTag(new ButtonInfo(id, colorInt));
        StateListDrawable sld = new StateListDrawable();
        // StateListDrawable uses the first state set that matches, and the empty set matches every
        // state, so the disabled entry must come first or the gray would never show.
        sld.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(ContextCompat.getColor(requireActivity(), R.color.gray)));//disabled
        sld.addState(new int[]{}, new ColorDrawable(colorInt)); //enabled
        button.setBackground(sld);
        button.setOnClickListener(this::onColorClick);
        button.setLayoutParams(layoutParams);
        return button;
    }

    @Override
    public void onResponse(String response, int key) {
        // Key 1 is the game reply from GetData, and key 2 is the history reply from GetHistory.
        if (key == 1) {
            try {
                // Clearing comes before the status check, so a failed or malformed reply leaves
                // the screen empty with its choices disabled.
                stopAndClear();
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optBoolean("status")) {
                    // A missing key throws JSONException, which stops parsing at that point and
                    // shows the error; tabs and buttons added before it stay.
                    JSONArray jsonArray = jsonObject.getJSONArray("points");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        tabLayout.addTab(getTab(tabLayout, jsonObject1.getString("name"), jsonObject1.getInt("point_id")));
                    }
                    jsonArray = jsonObject.getJSONArray("colors");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        linearLayoutColors.addView(getButton(layoutParams, jsonObject1.getString("name"), jsonObject1.getString("code"), jsonObject1.getInt("color_id")));
                    }
                    JSONObject jsonObject1 = jsonObject.getJSONObject("game");
                    game_id = jsonObject1.getLong("game_id");
                    // td is passed to startTimer as the number of seconds left in the round.
                    startTimer(jsonObject1.getLong("td"));
                    textViewGameId.setText(String.valueOf(jsonObject1.getLong("period")));
                } else {
                    Utility.show(requireActivity(), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                Utility.show(requireActivity(), e);
            }
        } else if (key == 2) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                if (jsonObject.optBoolean("status")) {
                    // Each entry maps result to the win text and code to the colour string that
                    // ResultAdapter parses.
                    JSONArray jsonArray = jsonObject.getJSONArray("results");
                    List<Result> results = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                        results.add(new Result(
                                jsonObject1.getLong("period"),
                                jsonObject1.getString("result"),
                                jsonObject1.getInt("number"),
                                jsonObject1.getString("code")
                        ));
                    }
                    // Each reply replaces the rows, so replies for two points are never mixed.
                    resultAdapter.clear();
                    resultAdapter.addAll(results);
                    ((DashboardActivity) requireActivity()).RefreshBalance();
                } else {
                    Utility.show(requireActivity(), jsonObject.getString("message"));
                }
            } catch (JSONException e) {
                Utility.show(requireActivity(), e);
            }
        }
    }

    /**
     * Rows are cleared before the request so the previous point's results are not shown while the
     * new ones load; key 2 routes the reply to the history branch.
     */
    private void GetHistory() {
        resultAdapter.clear();
        new SoftProtocol(requireActivity(), this, 2, null, null).start("result/" + point_id + "/1");
    }

    /**
     * Pairs the color_id with the parsed colour int, so the dialog can send the id and tint its
     * title without parsing again.
     */
    private static class ButtonInfo {
        final int id;
        final int color;

        public ButtonInfo(int id, int color) {
            this.id = id;
            this.color = color;
        }
    }

}
