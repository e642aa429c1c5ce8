/*
 * Shows the user's Alipay withdrawal accounts in a pull-to-refresh list and lets them add or
 * delete one. AlipayList builds the list when the activity is created and again each time an add
 * or delete broadcast arrives. The receiver for those broadcasts is registered in onCreate and
 * unregistered in onDestroy. showDialogAction stores an account id and shows an in-page confirm
 * layout, and confirming sends the delete request. A successful delete sends a broadcast that
 * rebuilds the list, and a "异地登录" failure clears the stored token and opens sign-in.
 */
package com.evneren.app.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.list.AlipayList;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

/**
 * 支付宝账号设置
 */
public class WithdrawInfoActivity extends FLActivity {
    
    private PullToRefreshListView listView;
    /**
     * llayoutDialog is the in-page confirm overlay: showDialogAction makes it visible, and both
     * cancel and confirm hide it.
     */
    private LinearLayout llayoutAddAlipay, llayoutAlipays, llayoutDialog;
    
    private TextView textDTip, textDCancel, textDSure;
    /**
     * Replaced by a new instance on each add or delete broadcast rather than refreshed in place.
     */
    AlipayList alipayList;
    
    BroadcastReceiver alipayBroadcastReceiver;
    
    LayoutInflater mInflater;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        navSetContentView(R.layout.activity_withdraw_info);
        mInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // linkUiVar must run first because bindListener and ensureUi both use the views it looks
        // up.
        linkUiVar();
        bindListener();
        ensureUi();
        initBro();
    }
    
    private void initBro() {
        // 支付宝账号列表刷新广播
        alipayBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions lead to the same rebuild: a new AlipayList is built over the same
                // listView.
                if (intent.getAction().equals("com.evneren.alipayadd")
                        || intent.getAction().equals("com.evneren.alipaydel")) {
                    alipayList = new AlipayList(listView, WithdrawInfoActivity.this);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evneren.alipayadd");
        filter.addAction("com.evneren.alipaydel");
        // Must be paired with the unregisterReceiver call in onDestroy.
        registerReceiver(alipayBroadcastReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ImageLoaderUtil.clearCache();
        unregisterReceiver(alipayBroadcastReceiver);
    }
    
    @Override
    public void linkUiVar() {
        llayoutAddAlipay = (LinearLayout)findViewById(R.id.llayoutAddAlipay);
        llayoutAlipays = (LinearLayout)findViewById(R.id.llayoutAlipays);
        listView = (PullToRefreshListView)findViewById(R.id.listView);
        llayoutDialog = (LinearLayout)findViewById(R.id.llayoutDialog);
        textDTip = (TextView)findViewById(R.id.textDTip);
        textDCancel = (TextView)findViewById(R.id.textDCancel);
        textDSure = (TextView)findViewById(R.id.textDSure);
    }
    
    @Override
    public void bindListener() {
        // 添加支付宝认证
        llayoutAddAlipay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddAlipayInfoActivity.class);
                startActivity(intent);
            }
        });
        
        // 弹窗背景
        llayoutDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // 取消
        textDCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);
            }
        });
        // 确定
        textDSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the dialog, then deletes the account whose id the latest showDialogAction
                // stored in id2.
                llayoutDialog.setVisibility(View.GONE);
                new Api(callback_action, mApp).delAlipay(id2);
            }
        });
        
    }
    
    @Override
    public void ensureUi() {
        setNavbarTitleText("提现信息管理");
        alipayList = new AlipayList(listView, WithdrawInfoActivity.this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    CallBack callback_action = new CallBack() {
        @Override
        public void onSuccess(String content) {
            showMessage("支付宝账号删除成功！");
            // Reuses the add action, which the receiver handles like a delete, so the list is
            // rebuilt without the removed account.
            sendBroadcast("com.evneren.alipayadd");
            
        }
        
        @Override
        public void onFailure(String msg) {
            super.onFailure(msg);
            // On this message the token is cleared, the PUSH preference is set to null and sign-in
            // is opened on top of this activity. Any other failure text is shown as it is.
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(msg);
            }
        }
    };
    
    /**
     * Set only by showDialogAction and read only when confirm is tapped.
     */
    String id2;
    
    public void showDialogAction(String id) {
        id2 = id;
        llayoutDialog.setVisibility(View.VISIBLE);
        
    }
    
}
