/*
 * Lets the user set a 6-character withdrawal payment password that is confirmed by an SMS code.
 * The get-code button reads the stored account phone, signs it with an MD5 digest and requests a
 * code. The button stays disabled until the request fails or until the 60-second countdown,
 * started on success, ends. Submit checks the code and both password fields locally, then calls
 * updatePayPwd behind a loading layout and closes the screen when the call succeeds. Both
 * callbacks treat a "异地登录" failure by clearing the login preferences and opening sign-in, and
 * onDestroy cancels any running timer.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.MsgType;
import com.evneren.app.util.MD5;
import com.evneren.app.widget.FLActivity;

/**
 * 支付密码设置
 */
public class WithdrawPwdActivity extends FLActivity {
    
    private EditText edtPwd, edtRPwd, edtCode;
    private Button btnGetCode, btnSub;
    private LinearLayout llayoutDialog;
    private TextView textSure;
    /**
     * Filled in again on every get-code tap.
     */
    private String phone, sign;
    /**
     * Null until the first successful code request, and each success creates a new one.
     */
    private CountDownTimer timer;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        navSetContentView(R.layout.activity_withdraw_pwd);
        linkUiVar();
        bindListener();
        ensureUi();
    }
    
    @Override
    public void linkUiVar() {
        edtPwd = (EditText)findViewById(R.id.edtPwd);
        edtRPwd = (EditText)findViewById(R.id.edtRPwd);
        edtCode = (EditText)findViewById(R.id.edtCode);
        btnGetCode = (Button)findViewById(R.id.btnGetCode);
        btnSub = (Button)findViewById(R.id.btnSub);
        llayoutDialog = (LinearLayout)findViewById(R.id.llayoutDialog);
        textSure = (TextView)findViewById(R.id.textSure);
    }
    
    @Override
    public void bindListener() {
        // 发送验证码
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = mApp.getPreference("local.evneren.account");
                // The signature is the MD5 digest of the phone number with a fixed suffix
                // appended.
                sign = MD5.getMD5(phone + "SIGN_SALT_PLACEHOLDER");
                new Api(callback_for_code, mApp).getCode(phone, 1, sign);
                // Disabled right after sending so repeated taps send no more requests. It is
                // re-enabled by callback_for_code's onFailure or by the timer's onFinish.
                btnGetCode.setEnabled(false);
            }
        });
        // 提交
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = edtPwd.getText().toString();
                String rpwd = edtRPwd.getText().toString();
                String code = edtCode.getText().toString();
                // The checks run in order and only the first failing message is shown. For
                // example, code "1234" with password "12345" passes the empty checks and stops at
                // the length message.
                if (code.length() == 0) {
                    showMessage("验证码不能为空");
                } else if (pwd.length() == 0) {
                    showMessage("新密码不能为空");
                } else if (pwd.length() != 6) {
                    showMessage("提现密码只能是6位数字");
                } else if (!rpwd.equals(pwd)) {
                    showMessage("两次输入密码不一致！");
                } else {
                    // The loading layout shown here is dismissed in both success and failure of
                    // callback_pay_pwd.
                    hideSoftInput(edtRPwd);
                    showLoadingLayout("努力加载中...");
                    new Api(callback_pay_pwd, mApp).updatePayPwd(pwd, rpwd, code);
                }
            }
        });
        
        textSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutDialog.setVisibility(View.GONE);
            }
        });
        
    }
    
    @Override
    public void ensureUi() {
        setNavbarTitleText("支付密码设置");
        
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }
    
    CallBack callback_pay_pwd = new CallBack() {
        @Override
        public void onSuccess(String content) {
            Gson gson = new Gson();
            try {
                MsgType msgType = gson.fromJson(content, MsgType.class);
                // A null result or null message gets the default success text. Otherwise the
                // server's message is shown, and the call is still treated as a success.
                if (msgType == null || msgType.message == null) {
                    showMessage("支付密码设置成功");
                } else {
                    showMessage(msgType.message);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // finish runs before the loading layout is dismissed.
            finish();
            dismissLoadingLayout();
        }
        
        @Override
        public void onFailure(String msg) {
            super.onFailure(msg);
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(msg);
            }
            dismissLoadingLayout();
        }
    };
    CallBack callback_for_code = new CallBack() {
        @Override
        public void onSuccess(String content) {
            Gson gson = new Gson();
            try {
                MsgType msgType = gson.fromJson(content, MsgType.class);
                // Shows the server's message, then starts the countdown. If parsing throws,
                // msgSent is skipped and the button remains disabled.
                showMessage(msgType.message);
                msgSent();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onFailure(String msg) {
            super.onFailure(msg);
            if (msg.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(msg);
            }
            // Re-enabled so the user can request a code again after a failure.
            btnGetCode.setEnabled(true);
        }
    };
    
    public void msgSent() {
        // Runs for 60000 ms with a tick every 1000 ms. Integer division gives whole seconds, so
        // 45300 ms remaining shows "再次发送 (45)".
        timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
                btnGetCode.setText("再次发送 (" + millisUntilFinished / 1000 + ")");
            }
            
            // Restores the plain label and enables the button again.
            public void onFinish() {
                btnGetCode.setText("再次发送");
                btnGetCode.setEnabled(true);
            }
        }.start();
    }
    
}
