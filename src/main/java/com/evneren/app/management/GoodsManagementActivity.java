/*
 * Lists goods in a pull-to-refresh list built by GoodsList and confirms actions on a single item
 * through an in-page dialog. showDialogAction stores the item id and action type in good_uuid2 and
 * type2. The confirm button sends them to Api.goodAction, and callback_action reports the result
 * and broadcasts "com.evneren.goodsaction". The receiver rebuilds GoodsList on that broadcast and
 * on the add and edit broadcasts, so the list reloads after each change. The navbar button opens
 * GoodsAddActivity.
 */
package com.evneren.app.management;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.list.GoodsList;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

public class GoodsManagementActivity extends FLActivity {
    private PullToRefreshListView listView;
    private LinearLayout llayoutEmpty;

    BroadcastReceiver goodsBroadcastReceiver;
    private GoodsList goodsList;

    private LinearLayout llayoutDialog;
    private TextView textDesc;
    private TextView textDCancel, textDSure;

    /**
     * Picks its message from type2, which holds the type of the action last set by
     * showDialogAction: 1 for putting the item on shelf, 2 for taking it off, and any other value
     * for deletion.
     */
    CallBack callback_action = new CallBack() {
        public void onSuccess(String response) {
            if (type2 == 1) {
                showMessage("商品上架成功！");
            } else if (type2 == 2) {
                showMessage("商品下架成功！");
            } else {
                showMessage("商品删除成功！");
            }

            // Broadcasting rather than refreshing directly lets this activity's own receiver
            // rebuild the list, as it does after adds and edits.
            sendBroadcast("com.evneren.goodsaction");
        }

        @Override
        public void onFailure(String msg) {
            super.onFailure(msg);
            // On this exact failure text only the push preference is cleared before sign-in is
            // opened.
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.PUSH", null);

                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(msg);
            }
        }
    };

    String good_uuid2;
    int type2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_goods_management);
        linkUiVar();
        bindListener();
        ensureUi();
        initBro();
    }

    private void initBro() {
        goodsBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("com.evneren.goodsadd")
                        || intent.getAction().equals("com.evneren.goodsaction")
                        || intent.getAction().equals("com.evneren.goodsaedit")) {
                    // Builds a new GoodsList on the same list view instead of updating the old
                    // one; the earlier instance is replaced.
                    goodsList = new GoodsList(listView, GoodsManagementActivity.this);
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.evneren.goodsadd");
        intentFilter.addAction("com.evneren.goodsaction");
        intentFilter.addAction("com.evneren.goodsaedit");
        registerReceiver(goodsBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoaderUtil.clearCache();
        unregisterReceiver(goodsBroadcastReceiver);
    }

    @Override
    public void linkUiVar() {
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        llayoutEmpty = (LinearLayout) findViewById(R.id.llayoutEmpty);
        llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
        textDesc = (TextView) findViewById(R.id.textDesc);
        textDCancel = (TextView) findViewById(R.id.textDCancel);
        textDSure = (TextView) findViewById(R.id.textDSure);
    }

    @Override
    public void bindListener() {
        // 取消点击事件，防止点击背景
        llayoutDialog.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        textDCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);
            }
        });

        textDSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);

                // Sends the id and type stored by the most recent showDialogAction.
                new Api(callback_action, mApp).goodAction(good_uuid2, type2);
            }
        });
    }

    @Override
    public void ensureUi() {
        setNavbarTitleText("商品管理");
        hideRight(false);
        getRight().setText("发布");
        getRight().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GoodsAddActivity.class);
                startActivity(intent);
            }
        });

        goodsList = new GoodsList(listView, GoodsManagementActivity.this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Public, so code holding this activity can swap between the empty layout and the list;
     * disshowEmpty reverses it.
     */
    public void showEmpty() {
        llayoutEmpty.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    public void disshowEmpty() {
        llayoutEmpty.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    // Dialog
    public void showDialogAction(String good_uuid, int type) {
        // Stores the item and action for the confirm button. Types 1 and 2 each get their own
        // prompt, and any other value gets the delete prompt, matching the messages in
        // callback_action.
        good_uuid2 = good_uuid;
        type2 = type;
        llayoutDialog.setVisibility(View.VISIBLE);

        if (type2 == 1) {
            textDesc.setText("您确定要将该商品上架吗？");
        } else if (type2 == 2) {
            textDesc.setText("您确定要将该商品下架吗？");
        } else {
            textDesc.setText("您确定要将该商品删除吗？");
        }
    }
}
