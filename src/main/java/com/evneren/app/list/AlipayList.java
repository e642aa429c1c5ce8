/*
 * Loads the accounts returned by Api.aliPayList into a pull-to-refresh list, one row per account.
 * asyncData sends the request through a new Api. The callback parses the reply into AlipayType
 * objects, replaces or appends them in mDataList, and hides the loading overlay. Tapping a row
 * passes its id to WithdrawInfoActivity.showDialogAction. A failure reported as 异地登录 clears the
 * stored token and push preference and opens SignInActivity.
 */
package com.evneren.app.list;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.mslibs.widget.MSListViewItem;
import com.mslibs.widget.MSPullListView;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.main.MainApplication;
import com.evneren.app.type.AlipayType;
import com.evneren.app.type.Goods;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.WithdrawInfoActivity;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class AlipayList extends MSPullListView {

    private final String TAG = "AlipayList";
    private MainApplication mainApp;
    ArrayList<Goods> items = null;
    boolean refresh = true;
    int type;
    WithdrawInfoActivity activity;

    /**
     * Keeps the activity so that row taps can be forwarded to its showDialogAction.
     */
    public AlipayList(PullToRefreshListView lv, WithdrawInfoActivity activity) {
        super(lv, 2, activity);
        mainApp = activity.mApp;
        this.activity = activity;
        initStart();

    }

    public void refresh() {
        refreshStart();
    }

    @Override
    public void ensureUi() {
        mPerpage = 10;
        super.ensureUi();
        itemOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
    }

    /**
     * Handles the aliPayList reply. Text that is not a JSON array of AlipayType leaves items null,
     * which still clears the list on a refresh but adds nothing.
     */
    CallBack callback = new CallBack() {
        @Override
        public void onSuccess(String content) {

            Gson gson = new Gson();
            Type myClass = new TypeToken<ArrayList<AlipayType>>() {
            }
                    .getType();

            ArrayList<AlipayType> items = null;
            try {
                items = gson.fromJson(content, myClass);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }

            switch (actionType) {
                case 1:
                case 2:
                    mLVIsList.clear();
                    mDataList.clear();
                    // refresh clears, then falls through to append like load-more
                case 3:
                    if (items != null) {
                        mDataList.addAll(items);
                    }
                    break;
                default:
                    break;
            }

            // aliPayList sends no page number, so load-more is turned off after every reply.
            setMorePage(false);
            setFinish();
            ((FLActivity) mActivity).dismissLoadingLayout();
        }

        @Override
        public void onFailure(String msg) {
            Log.e(TAG, "CallBack onFailure");
            // The list is emptied on any failure, whatever the message.
            mLVIsList.clear();
            mDataList.clear();
            // The server text 异地登录 (signed in elsewhere) blanks the stored token and clears the
            // push preference before opening the sign-in screen. Any other message is shown as it
            // is.
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mainApp.setPreference("local.evneren.token", "");
                mainApp.setPreference("local.evneren.PUSH", null);
                Intent loginIntent = new Intent(mContext, SignInActivity.class);
                mActivity.startActivity(loginIntent);
            } else {
                showMessage(msg);
            }

            setFinish();
            ((FLActivity) mActivity).dismissLoadingLayout();
        }
    };

    @Override
    public void inGetView(View view, int position) {
        super.inGetView(view, position);
        // Rows whose data is not an AlipayType keep only what the base class drew.
        if (mDataList.get(position) instanceof AlipayType) {
            final AlipayType alipayType = (AlipayType) mDataList.get(position);
            final LinearLayout llayoutAll = (LinearLayout) view.findViewById(R.id.llayoutAll);
            TextView textAccount = (TextView) view.findViewById(R.id.textAccount);
            TextView textName = (TextView) view.findViewById(R.id.textName);
            textAccount.setText(alipayType.ali_account);
            textName.setText(alipayType.ali_name);

            // The listener is bound for each row, so a click carries that row's own id.
            llayoutAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogAction(alipayType.id);
                }
            });
        }
    }

    private View.OnClickListener itemOnClickListener;

    @Override
    public MSListViewItem matchListItem(Object obj, int position) {
        // Returns null for any object that is not an AlipayType.
        MSListViewItem LVItem = null;
        if (obj instanceof AlipayType) {
            LVItem = new MSListViewItem(position, mActivity,
                    R.layout.list_item_alipays, itemOnClickListener);
        }
        return LVItem;
    }

    @Override
    public void asyncData() {
        Log.e(TAG, "asyncData");
        // refresh starts true and is set false here, so the loading overlay is shown only on the
        // first load.
        if (refresh) {
            ((FLActivity) mActivity).showLoadingLayout("努力加载中...");
            refresh = false;
        }
        // A new Api for each call keeps the shared params of one request out of the next.
        Api api = new Api(callback, mainApp);
        api.aliPayList();
    }

    public void showDialogAction(String id) {
        activity.showDialogAction(id);
    }
}
