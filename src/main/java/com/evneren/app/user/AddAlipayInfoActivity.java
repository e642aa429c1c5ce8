/*
 * Collects an account identifier, a real name and an SMS verification code and submits them
 * through Api.addAliPay. Pressing the code button reads the stored account phone from preferences,
 * signs it with an MD5 digest and requests a code. The button stays disabled until that request
 * fails or, after it succeeds, a 60-second countdown ends. Submitting shows a loading layout; on
 * success the screen shows the server message, broadcasts com.evneren.alipayadd and closes. Both
 * callbacks treat the failure message 异地登录 as an expired session: they clear the stored token and
 * push setting and open SignInActivity.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.MsgType;
import com.evneren.app.util.MD5;
import com.evneren.app.widget.FLActivity;

public class AddAlipayInfoActivity extends FLActivity {
    private EditText edtAccount;
    private EditText edtRealName;
    private EditText edtCode;
    private Button btnGetCode;

    private Button btnSub;

    /**
     * Set on each code-button press from the stored account, not from any input field on this
     * screen.
     */
    private String phone;
    private String sign;
    /**
     * Stays null until the first successful code request starts a countdown, which is why
     * onDestroy checks it before cancelling.
     */
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_add_alipay_info);
        //不使用父类提供的setContentView()
        linkUiVar();    //关联 UI
        bindListener();    //事件侦听器绑定
        ensureUi();        //确保 UI 显示正常
    }

    // 关联 UI
    @Override
    public void linkUiVar() {
        edtAccount = (EditText) findViewById(R.id.edtAccount);
        edtRealName = (EditText) findViewById(R.id.edtRealName);
        edtCode = (EditText) findViewById(R.id.edtCode);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);

        btnSub = (Button) findViewById(R.id.btnSub);
    }

    // 事件侦听器绑定
    @Override
    public void bindListener() {
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phone = mApp.getPreference("local.evneren.account");
                // The signature sent with the request is the MD5 digest of the phone followed by a
                // fixed suffix.
                sign = MD5.getMD5(phone + "YOUR_SMS_SIGN_KEY");
                new Api(callback_for_code, mApp).getCode(phone, 1, sign);
                // Disabled at once so repeated taps cannot send duplicate requests; only
                // callback_for_code.onFailure or the countdown's onFinish enable it again.
                btnGetCode.setEnabled(false);
            }
        });
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These values are sent exactly as typed, with no local checks, so empty fields
                // reach the server as empty strings.
                String ali_account = edtAccount.getText().toString();
                String ali_name = edtRealName.getText().toString();
                String code = edtCode.getText().toString();

                hideSoftInput(edtCode);
                showLoadingLayout("加载中...");
                new Api(callback_add_alipay, mApp).addAliPay(ali_account,ali_name,code);
            }
        });
    }

    @Override
    public void ensureUi() {
        setNavbarTitleText("新增支付宝信息");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            // Cancelling stops further onTick and onFinish calls after the activity is gone.
            timer.cancel();
        }
    }
    CallBack callback_add_alipay = new CallBack() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                MsgType msgType = gson.fromJson(response, MsgType.class);
                // A reply without a message still counts as success and shows the default text.
                if (msgType != null && msgType.message != null) {
                    showMessage(msgType.message);
                } else {
                    showMessage("支付宝信息添加成功");
                }
                // Runs only if parsing did not throw; finish and dismissLoadingLayout below run in
                // either case.
                sendBroadcast("com.evneren.alipayadd");
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            finish();
            dismissLoadingLayout(); //隐藏进度条
        }

        @Override
        public void onFailure(String message) {
            super.onFailure(message);

            // The session-expiry case is matched by exact string equality; any other text is shown
            // to the user as is.
            if(message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            }else {
                 showMessage(message);
            }
            dismissLoadingLayout(); //隐藏进度条
        }
    };
    CallBack callback_for_code = new CallBack() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                MsgType msgType = gson.fromJson(response, MsgType.class);
                showMessage(msgType.message);
                // The countdown starts only after the reply parses, so the button stays disabled
                // during the countdown.
                msgSent();
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            if(message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            }else {
                showMessage(message);
            }
            // The button is enabled again on every failure so the user can ask for another code.
            btnGetCode.setEnabled(true);
        }
    };

    public void msgSent()
    {
        // Runs for 60000 ms and ticks every 1000 ms; integer division turns 41999 ms into a label
        // of 再次发送 (41).
        timer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                btnGetCode.setText("再次发送 ("+millisUntilFinished / 1000+")");
            }

            public void onFinish() {
                // The label drops the seconds suffix, and the button works again.
                btnGetCode.setText("再次发送");
                btnGetCode.setEnabled(true);
            }
        }.start();
    }
}
