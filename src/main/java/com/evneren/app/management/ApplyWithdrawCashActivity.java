/*
 * Runs a cash withdrawal screen. On each resume it fetches the user's payout accounts and lists
 * them, and tapping a row's select button records that account. Submitting first checks the amount
 * against the available balance passed in the launching intent. It then opens a six-digit password
 * panel and, after that, a confirm dialog. Only the confirm button sends the withdrawal request,
 * using the amount, password and account held in fields. The overlays, password panel then confirm
 * dialog, must be passed in that order.
 */
package com.evneren.app.management;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mslibs.api.CallBack;
import com.mslibs.utils.MsStringUtils;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.AlipayType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.WithdrawInfoActivity;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ApplyWithdrawCashActivity extends FLActivity {

    /**
     * Six single-character password boxes. Typing into boxes one to five moves focus forward, and
     * textPSure joins all six.
     */
    private EditText editPoint1, editPoint2, editPoint3, editPoint4, editPoint5, editPoint6;
    private TextView textCanWithdrawMoney,textDTitle,textPCancel,textPSure,textDCancel,textDSure, textAdd;
    private EditText editWithdrawMoney;
    private LinearLayout llayoutAlipays;
    LayoutInflater mInflater;
    /**
     * The select button currently marked as selected. selectedAccount clears its selected state
     * when another row is picked.
     */
    Button btnSelect2;
    private LinearLayout llayoutDialog, includePoint;
    private Button btnSub;
    private ScrollView mScrollView;
    /**
     * Available balance text from the "currency" intent extra. It is shown on screen and used as
     * the ceiling for the amount check in btnSub.
     */
    String currency;
    /**
     * The chosen account. It starts empty and is reset on every list rebuild, so submit is refused
     * until a row is picked. pay_pwd is filled by textPSure.
     */
    String ali_name = "", ali_account = "", pay_pwd;
    /**
     * Amount captured when submit passes validation. The confirm button sends this stored value,
     * not whatever the edit box holds at that moment.
     */
    String value;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_apply_withdraw_cash);
        // Used by setllayoutAlipays to inflate one row per account.
        mInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // linkUiVar must run first, because bindListener and ensureUi call methods on the views it
        // assigns.
        linkUiVar();
        bindListener();
        ensureUi();
    }

    @Override
    public void linkUiVar() {
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        llayoutAlipays = (LinearLayout) findViewById(R.id.llayoutAlipays);
        llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
        includePoint = (LinearLayout) findViewById(R.id.includePoint);
        textDCancel = (TextView) findViewById(R.id.textDCancel);
        textDSure = (TextView) findViewById(R.id.textDSure);
        textDTitle = (TextView) findViewById(R.id.textDTitle);
        textPCancel = (TextView) findViewById(R.id.textPCancel);
        textPSure = (TextView) findViewById(R.id.textPSure);
        editPoint1 = (EditText) findViewById(R.id.editPoint1);
        editPoint2 = (EditText) findViewById(R.id.editPoint2);
        editPoint3 = (EditText) findViewById(R.id.editPoint3);
        editPoint4 = (EditText) findViewById(R.id.editPoint4);
        editPoint5 = (EditText) findViewById(R.id.editPoint5);
        editPoint6 = (EditText) findViewById(R.id.editPoint6);
        textCanWithdrawMoney = (TextView) findViewById(R.id.textCanWithdrawMoney);
        editWithdrawMoney = (EditText) findViewById(R.id.editWithdrawMoney);
        textAdd = (TextView) findViewById(R.id.textAdd);
        btnSub = (Button) findViewById(R.id.btnSub);
    }

    @Override
    public void bindListener() {
        textAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WithdrawInfoActivity.class);
                startActivity(intent);
            }
        });
        // Swallow clicks so the overlay blocks the views behind it
        llayoutDialog.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        textDCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);
            }
        });
        textDSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);
                // Sends the stored amount, the fixed "1", the joined password and the selected
                // account name and number. The outcome arrives in callback_encashment.
                new Api(callback_encashment, mApp).encashment(value, "1", pay_pwd, ali_name, ali_account);
            }
        });

        // Swallow clicks so the overlay blocks the views behind it
        includePoint.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        textPCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                includePoint.setVisibility(View.GONE);
            }
        });

        textPSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String value1 = editPoint1.getText().toString().trim();
                String value2 = editPoint2.getText().toString().trim();
                String value3 = editPoint3.getText().toString().trim();
                String value4 = editPoint4.getText().toString().trim();
                String value5 = editPoint5.getText().toString().trim();
                String value6 = editPoint6.getText().toString().trim();
                // Empty boxes add nothing to the joined string. For example,
                // "1","2","","4","5","6" gives "12456", which has five characters.
                pay_pwd = value1 + value2 + value3 + value4 + value5 + value6;
                // Only the length of the joined string is checked. "12456" fails and shows a
                // message, while six characters in any split pass.
                if (pay_pwd != null && pay_pwd.length() != 6) {
                    showMessage("请先输入6位支付密码");
                } else {
                    // Hides the keyboard, swaps the password panel for the confirm dialog and
                    // leaves the request to textDSure.
                    hideSoftInput(editPoint6);
                    includePoint.setVisibility(View.GONE);
                    llayoutDialog.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                value = editWithdrawMoney.getText().toString().trim();
                // The checks run in order and the first failure shows its message. Empty amount,
                // then amount above the balance compared as doubles, then amount of 5 or less
                // compared as an int, then a missing account name or number.
                if (value.length() == 0) {
                    showMessage("提现金额不能为空");
                } else if(MsStringUtils.str2double(value) >MsStringUtils.str2double(currency))
                {
                    showMessage("提现金额不能大于可提现金额");
                }else if(MsStringUtils.str2int(value)<=5){
                    showMessage("提现金额必须大于5");
                } else if (ali_name.length() == 0) {
                    showMessage("没有添加提现账号");
                } else if (ali_account.length() == 0) {
                    showMessage("没有添加提现账号");
                } else {
                    // The password panel is the only way to reach the confirm dialog.
                    includePoint.setVisibility(View.VISIBLE);
                }
            }
        });
        // Move focus to the next password digit once one has been entered
        editPoint1.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Focus moves only when the box holds exactly one character, so clearing a box does
            // not move focus back. editPoint6 has no watcher because it is the last box.
            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.length() == 1) {
                    editPoint2.setFocusableInTouchMode(true);
                    editPoint2.setFocusable(true);
                    editPoint2.requestFocus();
                }
            }
        });
        editPoint2.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.length() == 1) {
                    editPoint3.setFocusableInTouchMode(true);
                    editPoint3.setFocusable(true);
                    editPoint3.requestFocus();
                }
            }
        });
        editPoint3.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.length() == 1) {
                    editPoint4.setFocusableInTouchMode(true);
                    editPoint4.setFocusable(true);
                    editPoint4.requestFocus();
                }
            }
        });
        editPoint4.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.length() == 1) {
                    editPoint5.setFocusableInTouchMode(true);
                    editPoint5.setFocusable(true);
                    editPoint5.requestFocus();
                }
            }
        });
        editPoint5.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString();
                if (str.length() == 1) {
                    editPoint6.setFocusableInTouchMode(true);
                    editPoint6.setFocusable(true);
                    editPoint6.requestFocus();
                }
            }
        });
    }

    @Override
    public void ensureUi() {
        setNavbarTitleText("申请提现");
        // Read once at creation. Later balance changes are not picked up while this screen stays
        // open.
        currency = getIntent().getStringExtra("currency");
        textCanWithdrawMoney.setText(currency);
        hideRight(false);
        getRight().setText("提现记录");
        // The right navbar button opens the withdrawal record list.
        getRight().setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, WithdrawCashListActivity.class);
                startActivity(intent);
            }
        });
    }

    CallBack callback_encashment = new CallBack() {

        @Override
        public void onSuccess(String response) {
            showMessage("提现成功！");
            // Notifies receivers registered for this action, then closes the screen.
            sendBroadcast("com.evneren.withdrawcash");
            finish();
        }

        @Override
        public void onFailure(String message) {

            // On failure the screen stays open with both overlays hidden, so the user can submit
            // again.
            showMessage(message);
        }
    };

    CallBack callback = new CallBack() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList
            // of AlipayType rather than raw maps.
            Type myClass = new TypeToken<ArrayList<AlipayType>>() {
            }.getType();
            try {
                // Malformed JSON only prints the stack trace, and the list is left as it was. A
                // null result also skips the rebuild. In both cases the lines after the try still
                // hide the loading view.
                ArrayList<AlipayType> items = gson.fromJson(response, myClass);
                if (items != null)
                    setllayoutAlipays(items);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            dismissLoadingLayout();
            mScrollView.setVisibility(View.VISIBLE);
        }


        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            // For one fixed failure message, the stored token is set to empty, the push preference
            // to null and the sign-in screen is started. This activity is not finished.
            if (message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);

                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(message);
            }
            // Runs on every failure path, so the content is never left hidden behind the loader.
            dismissLoadingLayout();
            mScrollView.setVisibility(View.VISIBLE);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from WithdrawInfoActivity opened by textAdd,
        // so the list is refetched. Content stays hidden until a callback shows it.
        mScrollView.setVisibility(View.GONE);
        showLoadingLayout("加载中...");
        new Api(callback, mApp).aliPayList();
    }

    public void setllayoutAlipays(ArrayList<AlipayType> items) {
        // Clearing rows and the selection together means a reload never keeps an account that is
        // no longer on screen. The user must pick again.
        llayoutAlipays.removeAllViews();
        ali_name = "";
        ali_account = "";
        for (int i = 0; i < items.size(); i++) {
            AlipayType alipayType = items.get(i);
            // Inflated with no parent, and each row is added to llayoutAlipays afterwards.
            View itemView = mInflater.inflate(R.layout.list_item_alipays, null);
            LinearLayout llayoutAll = (LinearLayout) itemView.findViewById(R.id.llayoutAll);
            TextView textAccount = (TextView) itemView.findViewById(R.id.textAccount);
            TextView textName = (TextView) itemView.findViewById(R.id.textName);
            Button btnSelect = (Button) itemView.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            textAccount.setText(alipayType.ali_account);
            textName.setText(alipayType.ali_name);
            // The tag carries the row's AlipayType, so selectedAccount can read it without an
            // index.
            btnSelect.setTag(alipayType);
            btnSelect.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures this iteration's button, so each row selects its own
                    // account.
                    selectedAccount(btnSelect);
                }
            });
            llayoutAlipays.addView(itemView);
        }
    }

    /**
     * Keeps at most one button selected. For example, after picking row A and then row B, A is
     * cleared, B is marked, and the name and account come from B's tag.
     */
    public void selectedAccount(Button btnSelect) {
        if (btnSelect2 != null) {
            btnSelect2.setSelected(false);
        }
        btnSelect2 = btnSelect;
        btnSelect2.setSelected(true);
        AlipayType alipayType = (AlipayType) btnSelect.getTag();
        ali_name = alipayType.ali_name;
        ali_account = alipayType.ali_account;


    }


}
