/*
 * Account settings screen: four rows open the account info, password change, withdrawal password
 * and withdrawal info screens, and an exit button signs the user out. Signing out clears the
 * stored token and push flag and broadcasts an unbind, which MainActivity2's receiver handles by
 * stopping push, then opens sign-in. The soft keyboard is hidden on each resume.
 */
package com.evneren.app.management;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evneren.app.Manifest;
import com.evneren.app.R;
import com.evneren.app.user.AccountInfoActivity;
import com.evneren.app.user.ChangePwdActivity;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.user.WithdrawInfoActivity;
import com.evneren.app.user.WithdrawPwdActivity;
import com.evneren.app.widget.FLActivity;

public class AccountManagementActivity extends FLActivity {

    private ScrollView mScrollView;
    private LinearLayout llayoutAccountInfo, llayoutChangePwd, llayoutWithdrawPwd, llayoutWithdrawInfo;
    private Button btnExit;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        navSetContentView(R.layout.activity_account_management);
        // Views are looked up before listeners are bound to them; reversing the order would
        // dereference null fields.
        linkUiVar();
        bindListener();
        ensureUi();
    }

    @Override
    public void linkUiVar() {
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        llayoutAccountInfo = (LinearLayout) findViewById(R.id.llayoutAccountInfo);
        llayoutChangePwd = (LinearLayout) findViewById(R.id.llayoutChangePwd);
        llayoutWithdrawPwd = (LinearLayout) findViewById(R.id.llayoutWithdrawPwd);
        llayoutWithdrawInfo = (LinearLayout) findViewById(R.id.llayoutWithdrawInfo);
        btnExit = (Button) findViewById(R.id.btnExit);
    }

    @Override
    public void bindListener() {
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the same two preferences as MainActivity2's session-lost failure path:
                // the token becomes empty and the push flag null.
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                // setPackage limits delivery to this app, and the permission matches the one
                // MainActivity2 registered its receiver with, so its receiver gets the unbind and
                // stops push work.
                sendBroadcast(new Intent("com.evneren.unbindpush").setPackage(getPackageName()), Manifest.permission.BROADCAST);
                Intent i = new Intent(mContext, SignInActivity.class);
                startActivity(i);
            }
        });

        llayoutAccountInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, AccountInfoActivity.class);
                startActivity(intent);
            }
        });
        llayoutChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, ChangePwdActivity.class);
                startActivity(intent);
            }
        });
        llayoutWithdrawPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WithdrawPwdActivity.class);
                startActivity(intent);
            }
        });
        llayoutWithdrawInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, WithdrawInfoActivity.class);
                startActivity(intent);
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Hides a keyboard left open, for example when returning from a password screen; the
        // scroll view's window token identifies this screen's window.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mScrollView.getWindowToken(), 0);
    }

    @Override
    public void ensureUi() {
        // The title is set last in onCreate, after the views are linked and the listeners are
        // bound.
        setNavbarTitleText("账号管理");
    }
}
