/*
 * Shows finance totals for a chosen time range, and lets the user pick the start and end times
 * with five wheel pickers. The range lives as "yyyy-MM-dd HH:mm:59" text in two views. The initial
 * load in ensureUi, the search button and a "com.evneren.withdrawcash" broadcast all send a range
 * to Api.financeManager with the shared callback_search, which fills the result views. The picker
 * writes into the s_* fields each time a scroll ends, and the confirm button copies them into
 * whichever view selectIndex names. The receiver registered in onCreate is unregistered in
 * onDestroy, so the two calls must stay paired.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.byl.datepicker.wheelview.OnWheelScrollListener;
import com.byl.datepicker.wheelview.WheelView;
import com.byl.datepicker.wheelview.adapter.NumericWheelAdapter;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.FinanceType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.util.Validate;
import com.evneren.app.widget.FLActivity;

import java.util.Calendar;

public class FinaceManagementActivity extends FLActivity {
    private ScrollView mScrollView;
    private TextView textStartTime, textEndTime, textOrderNum, textOrderMoney,
            textTotalOrderNum, textOrderSalesPrice;
    private TextView textWithdrawMoney;
    private Button btnSearch, btnWithdraw;

    /**
     * Which time view the picker is editing: 0 for the start time and any other value for the end
     * time. The tap on each view sets it, and the confirm button reads it.
     */
    int selectIndex = 0;

    /**
     * Current-time fields, refreshed by ensureUi and setTime; curMonth is 1-based because
     * Calendar.MONTH counts from 0.
     */
    int curYear, curMonth, curDate, curHour, curMin;
    BroadcastReceiver financeBroadcastReceiver;

    /**
     * Handles the reply to every finance query; both branches show the scroll view again and hide
     * the loading layout, undoing what each caller does before sending the request.
     */
    CallBack callback_search = new CallBack() {
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                FinanceType ft = gson.fromJson(response, FinanceType.class);

                // num is concatenated with an empty string so that setText gets a String; the
                // other fields are passed straight through.
                textOrderNum.setText(ft.num + "");
                textOrderMoney.setText(ft.total);
                textTotalOrderNum.setText(ft.order_num);
                textOrderSalesPrice.setText(ft.order_sales_price);
                textWithdrawMoney.setText(ft.currency);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            mScrollView.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }

        @Override
        public void onFailure(String msg) {
            super.onFailure(msg);
            // This exact failure text is handled as an invalid session: the stored token is
            // cleared, the push preference is reset and sign-in is opened, while this activity
            // stays on the stack.
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);

                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(msg);
            }
            mScrollView.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }
    };

    private LinearLayout llayoutSetTime;
    private TextView textCancel;
    private TextView textSure;

    WheelView year;
    WheelView month;
    WheelView day;
    WheelView hour;
    WheelView min;
    /**
     * The picker selection as real values (year, 1-based month and day, hour, minute), seeded by
     * setTime and updated by scrollListener.
     */
    int s_year, s_mon, s_day, s_min, s_hour;

    OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
        public void onScrollingStarted(WheelView wheel) {

        }

        // Turns wheel indexes back into values using each adapter's start: year index 0 is 2000,
        // and month and day index 0 is 1. The day wheel is rebuilt before it is read because a
        // year or month change can change its bound. For example, with a bound of 29 a selected
        // day index of 30 is clamped to 28, so s_day becomes 29.
        public void onScrollingFinished(WheelView wheel) {
            s_year = year.getCurrentItem() + 2000;
            s_mon = month.getCurrentItem() + 1;
            initDay(s_year, s_mon);
            s_day = day.getCurrentItem() + 1;
            s_hour = hour.getCurrentItem();
            s_min = min.getCurrentItem();
        }
    };

    /**
     * Views must be linked before listeners are bound and before ensureUi, which writes the
     * default range and starts the first query.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_finace_management);
        linkUiVar();
        bindListener();
        ensureUi();
        initBro();
    }

    private void initBro() {
        financeBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On this broadcast the range is reset to the stored cur* fields, not re-read from
                // the clock, so it uses whatever time ensureUi or setTime last recorded. The
                // spaces are removed before sending, so "yyyy-MM-dd HH:mm:59" goes out as
                // "yyyy-MM-ddHH:mm:59".
                if (intent.getAction().equals("com.evneren.withdrawcash")) {
                    textStartTime.setText(curYear + "-" + format(curMonth)
                            + "-" + format(curDate) + " " + format(curHour)
                            + ":" + format(curMin) + ":59");
                    textEndTime.setText(curYear + "-" + format(curMonth) + "-"
                            + format(curDate) + " " + format(curHour) + ":"
                            + format(curMin) + ":59");

                    String start_time = textStartTime.getText().toString()
                            .replace(" ", "");
                    String end_time = textEndTime.getText().toString()
                            .replace(" ", "");

                    mScrollView.setVisibility(View.GONE);
                    showLoadingLayout("加载中...");

                    new Api(callback_search, mApp).financeManager(start_time,
                            end_time);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evneren.withdrawcash");
        registerReceiver(financeBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoaderUtil.clearCache();
        // Matches the registration in initBro; without it the receiver would stay registered after
        // the activity is gone.
        unregisterReceiver(financeBroadcastReceiver);
    }

    @Override
    public void linkUiVar() {
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        textStartTime = (TextView) findViewById(R.id.textStartTime);
        textEndTime = (TextView) findViewById(R.id.textEndTime);
        textOrderNum = (TextView) findViewById(R.id.textOrderNum);
        textOrderMoney = (TextView) findViewById(R.id.textOrderMoney);
        textTotalOrderNum = (TextView) findViewById(R.id.textTotalOrderNum);
        textOrderSalesPrice = (TextView) findViewById(R.id.textOrderSalesPrice);
        textWithdrawMoney = (TextView) findViewById(R.id.textWithdrawMoney);
        btnSearch = (Button) findViewById(R.id.btnSearch);
        btnWithdraw = (Button) findViewById(R.id.btnWithdraw);
        llayoutSetTime = (LinearLayout) findViewById(R.id.llayoutSetTime);
        textCancel = (TextView) findViewById(R.id.textCancel);
        textSure = (TextView) findViewById(R.id.textSure);
        year = (WheelView) findViewById(R.id.year);
        month = (WheelView) findViewById(R.id.month);
        day = (WheelView) findViewById(R.id.day);
        hour = (WheelView) findViewById(R.id.hour);
        min = (WheelView) findViewById(R.id.min);
    }

    @Override
    public void bindListener() {
        // Opening the picker resets it to the current time through setTime before recording which
        // view it edits, so an earlier wheel choice is discarded.
        textStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutSetTime.setVisibility(View.VISIBLE);
                setTime();
                selectIndex = 0;
            }
        });

        textEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutSetTime.setVisibility(View.VISIBLE);
                setTime();
                selectIndex = 1;
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String start_time = textStartTime.getText().toString();
                String end_time = textEndTime.getText().toString();

                mScrollView.setVisibility(View.GONE);
                showLoadingLayout("正在查询，请稍后...");

                new Api(callback_search, mApp).financeManager(start_time,
                        end_time);
            }
        });

        textCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutSetTime.setVisibility(View.GONE);
            }
        });

        textSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The start time is set without any check; only the end time is compared against
                // the other bound.
                if (selectIndex == 0) {
                    llayoutSetTime.setVisibility(View.GONE);
                    textStartTime.setText(s_year + "-" + format(s_mon) + "-"
                            + format(s_day) + " " + format(s_hour) + ":"
                            + format(s_min) + ":59");
                } else {
                    String s = s_year + "-" + format(s_mon) + "-"
                            + format(s_day) + " " + format(s_hour) + ":"
                            + format(s_min) + ":59";

                    // The strings are compared as text with spaces removed. Every part is
                    // zero-padded to a fixed width, and the wheel years 2000–2050 all have four
                    // digits, so text order matches time order; for example "…09:05:59" sorts
                    // before "…10:00:59" because '0' < '1'.
                    String start_time = textStartTime.getText().toString().replace(" ", "");
                    String end_time = s.replace(" ", "");
                    if (start_time.compareTo(end_time) > 0) {
                        showMessage("开始时间不能大于结束时间！");
                    } else {
                        llayoutSetTime.setVisibility(View.GONE);
                        textEndTime.setText(s);
                    }
                }
            }
        });

        btnWithdraw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currency = textWithdrawMoney.getText().toString();
                // The displayed withdraw amount is passed on as the "currency" extra.
                Intent intent1 = new Intent(mContext, ApplyWithdrawCashActivity.class);
                intent1.putExtra("currency", currency);
                startActivity(intent1);
            }
        });
    }

    @Override
    public void ensureUi() {
        setNavbarTitleText("财务统计");

        // Sets the default range: start and end both get the current minute with the seconds fixed
        // at 59.
        Calendar c = Calendar.getInstance();
        curYear = c.get(Calendar.YEAR);
        curMonth = c.get(Calendar.MONTH) + 1;
        curDate = c.get(Calendar.DATE);
        curHour = c.get(Calendar.HOUR_OF_DAY);
        curMin = c.get(Calendar.MINUTE);

        textStartTime.setText(curYear + "-" + format(curMonth) + "-"
                + format(curDate) + " " + format(curHour) + ":"
                + format(curMin) + ":59");
        textEndTime.setText(curYear + "-" + format(curMonth) + "-"
                + format(curDate) + " " + format(curHour) + ":"
                + format(curMin) + ":59");

        String start_time = textStartTime.getText().toString().replace(" ", "");
        String end_time = textEndTime.getText().toString().replace(" ", "");

        // Hides the results and shows the loading layout; callback_search reverses both when the
        // reply arrives.
        mScrollView.setVisibility(View.GONE);
        showLoadingLayout("加载中...");

        new Api(callback_search, mApp).financeManager(start_time, end_time);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * The wheel index is computed as curYear - 2000, so the current year must lie within the
     * adapter's 2000–2050 range for that index to be valid.
     */
    private void setTime() {
        Calendar c = Calendar.getInstance();
        curYear = c.get(Calendar.YEAR);
        curMonth = c.get(Calendar.MONTH) + 1;
        curDate = c.get(Calendar.DATE);
        curHour = c.get(Calendar.HOUR_OF_DAY);
        curMin = c.get(Calendar.MINUTE);

        s_year = curYear;
        s_mon = curMonth;
        s_day = curDate;
        s_hour = curHour;
        s_min = curMin;

        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(
                this, 2000, 2050);
        numericWheelAdapter1.setLabel("年");
        year.setViewAdapter(numericWheelAdapter1);
        year.setCyclic(true);
        year.addScrollingListener(scrollListener);

        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(
                this, 1, 12, "%02d");
        numericWheelAdapter2.setLabel("月");
        month.setViewAdapter(numericWheelAdapter2);
        month.setCyclic(true);
        month.addScrollingListener(scrollListener);

        // The day wheel gets its adapter from initDay, sized for the current year and month,
        // before its current item is set below.
        initDay(curYear, curMonth);

        day.setCyclic(true);
        day.addScrollingListener(scrollListener);

        // hour
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this,
                0, 23, "%02d");
        numericWheelAdapter.setLabel("时");
        hour.setViewAdapter(numericWheelAdapter);
        hour.setCyclic(true);
        hour.addScrollingListener(scrollListener);

        // min
        numericWheelAdapter = new NumericWheelAdapter(this, 0, 59, "%02d");
        numericWheelAdapter.setLabel("分");
        min.setViewAdapter(numericWheelAdapter);
        min.setCyclic(true);
        min.addScrollingListener(scrollListener);

        // Each index is the value minus the adapter's start: years start at 2000, months and days
        // at 1, and hours and minutes at 0.
        year.setCurrentItem(curYear - 2000);
        month.setCurrentItem(curMonth - 1);
        day.setCurrentItem(curDate - 1);
        hour.setCurrentItem(curHour);
        min.setCurrentItem(curMin);

        year.setVisibleItems(7);
        month.setVisibleItems(7);
        day.setVisibleItems(7);
        hour.setVisibleItems(7);
        min.setVisibleItems(7);
    }

    /**
     * Rebuilds the day adapter from 1 to Validate.getDay(year, month) and pulls the current index
     * into that range. For example, with a bound of 30 an index of 30 drops to 29.
     */
    private void initDay(int year, int month) {
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this,
                1, Validate.getDay(year, month), "%02d");
        numericWheelAdapter.setLabel("日");
        day.setViewAdapter(numericWheelAdapter);
        day.setCurrentItem(Math.min(day.getCurrentItem(), Validate.getDay(year, month) - 1));
    }

    /**
     * Values below 10 get one leading zero, so 7 becomes "07" while 12 stays "12"; this keeps
     * every date part at a fixed width for the text comparison.
     */
    private String format(int time) {
        String data = "";
        if (time < 10) {
            data = "0" + time;
        } else {
            data = "" + time;
        }
        return data;
    }
}
