/*
 * Lets the user set a new password after confirming an SMS verification code. ensureUi fills the
 * phone field from the stored account. The code button checks that the field is non-empty and 11
 * characters long, signs it with MD5, requests a code, and keeps the button disabled until failure
 * or the end of a 60-second countdown. Submitting checks the code, a password length of 6 to 16
 * and a matching confirmation, then calls Api.updatePwd with only the password and code. Both
 * callbacks handle the failure message 异地登录 by clearing the stored token and push setting and
 * opening SignInActivity.
 */
package com.evneren.app.user;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

public class ChangePwdActivity extends FLActivity {

    private EditText edtPhone;
    private EditText edtPwd;
    private EditText edtRPwd;
    private EditText edtCode;
    private Button btnGetCode;

    private Button btnSub;
    
    private ImageView imageClear;



    /**
     * Tapping textSure hides this layout by setting it to GONE.
     */
    private LinearLayout llayoutDialog;
    private TextView textSure;
    /**
     * Set first from preferences in ensureUi, then replaced by the field's text on each
     * code-button press.
     */
    private String phone;
    private String sign;
    private CountDownTimer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_change_pwd);
        //不使用父类提供的setContentView()
        linkUiVar();    //关联 UI
        bindListener();    //事件侦听器绑定
        ensureUi();        //确保 UI 显示正常
    }

    // 关联 UI
    @Override
    public void linkUiVar() {
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtPwd = (EditText) findViewById(R.id.edtPwd);
        edtRPwd = (EditText) findViewById(R.id.edtRPwd);
        edtCode = (EditText) findViewById(R.id.edtCode);
        btnGetCode = (Button) findViewById(R.id.btnGetCode);

        btnSub = (Button) findViewById(R.id.btnSub);

        imageClear = (ImageView) findViewById(R.id.imageClear);

        llayoutDialog = (LinearLayout) findViewById(R.id.llayoutDialog);
        textSure = (TextView) findViewById(R.id.textSure);
    }

    // 事件侦听器绑定
    @Override
    public void bindListener() {
        btnGetCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number comes from the editable field, so a user can request a code for a
                // number other than the prefilled one.
                phone = edtPhone.getText().toString();
                // The digest is computed before the checks below, but it is sent only once they
                // pass.
                sign = MD5.getMD5(phone + "YOUR_SMS_SIGN_KEY");
                if (phone.length() == 0) {
                    showMessage("请输入手机号！");
                }
                //判断一下手机格式是否有误
                else if (phone.length() != 11) {
                    showMessage("请输入正确的手机号!");
                } else {

                    new Api(callback_for_code, mApp).getCode(phone, 1, sign);
                    // Re-enabled only by callback_for_code.onFailure or the countdown's onFinish,
                    // which blocks duplicate requests.
                    btnGetCode.setEnabled(false);
                }
            }
        });
        btnSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = edtPwd.getText().toString();
                String rpwd = edtRPwd.getText().toString();
                String code = edtCode.getText().toString();

                // The checks run in order and only the first failing one shows its message: a
                // 5-character password gives 至少6位, 16 characters pass, and 17 give 最多16位.
                if(code.length() == 0) {
                    showMessage("验证码不能为空");
                }else if (pwd.length() == 0) {
                    showMessage("新密码不能为空");
                }else if (pwd.length() < 6) {
                    showMessage("登录密码位数至少6位");
                }else if (pwd.length() > 16) {
                    showMessage("登录密码位数最多16位");
                }else if (!rpwd.equals(pwd)) {
                    showMessage("两次输入密码不一致！");
                }else {
                    hideSoftInput(edtRPwd);
                    showLoadingLayout("努力加载中...");
                    // The phone field is not passed here; only the new password and the code are
                    // sent.
                    new Api(callback_update_pwd, mApp).updatePwd(pwd, code);
                }
            }
        });
        textSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                llayoutDialog.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void ensureUi() {
        setNavbarTitleText("修改密码");
        phone = mApp.getPreference("local.evneren.account");
        // Fills the field so the user normally only needs to press the code button.
        edtPhone.setText(phone);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer exists only after a successful code request; cancelling it keeps ticks from
        // updating the button after destruction.
        if (timer != null) {
            timer.cancel();
        }
    }

    CallBack callback_update_pwd = new CallBack() {
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                MsgType msgType = gson.fromJson(response, MsgType.class);
                // A reply with no message still counts as success and shows 重置密码成功.
                if (msgType != null && msgType.message != null) {
                    showMessage(msgType.message);
                } else {
                    showMessage("重置密码成功");
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
            // Closes the screen even when parsing throws; the loading layout is dismissed
            // afterwards.
            mActivity.finish();
            dismissLoadingLayout(); //隐藏进度条
        }

        @Override
        public void onFailure(String message) {
            super.onFailure(message);

            // The session-expiry case is matched by exact string equality, and the user is sent to
            // sign in again.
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
                // The countdown starts only after the reply has parsed.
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
            // The button is enabled on every failure so another code can be requested at once.
            btnGetCode.setEnabled(true);
        }
    };

    public void msgSent()
    {
        // Counts down from 60000 ms in 1000 ms steps; with 59400 ms left the label reads 再次发送
        // (59).
        timer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {
                btnGetCode.setText("再次发送 ("+millisUntilFinished / 1000+")");
            }

            public void onFinish() {
                // The label drops the seconds, and the button is enabled for a new request.
                btnGetCode.setText("再次发送");
                btnGetCode.setEnabled(true);
            }
        }.start();
    }
}
