/*
 * Shows one order to the merchant and lets them ship it, change its shipment details or open its
 * refund handling. On start it reads the intent extras and loads the order, either as an order
 * detail or as a system message. In parallel it loads the courier list that feeds the courier
 * picker. The loaded order status sets the label of the single submit button, and the click
 * handler branches on that label. Entering a courier and tracking number sends a ship or update
 * request, and success moves the local status to "2" so a later submit sends an update instead.
 */
package com.evneren.app.management;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.CourierListType;
import com.evneren.app.type.MessageDetailType;
import com.evneren.app.type.OrderDetailType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;
import com.evneren.app.widget.WheelView;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OrderDetailActivity2 extends FLActivity {

    /**
     * Order serial number from the intent; the message callback overwrites it with the one in the
     * message's order, so it always names the order that ship or update requests target.
     */
    String order_sn;
    /**
     * Message id, used only when the screen is opened from a message (is_message == 2).
     */
    String id;
    /**
     * Status string that drives the button label and picks the ship call ("1") over the update
     * call; it comes from the intent first and is then replaced by the detail response or by a
     * successful send.
     */
    String order_status;
    /**
     * Defaults to 0 when the extra is missing; only the value 2 switches loading to the message
     * endpoint.
     */
    int is_message;

    private ScrollView mScrollView;
    private LinearLayout llayoutGoodsInfo, llayoutSub, llayoutExpressInfo;
    private TextView textGoodsMoney, textOrderMoney, textExpressMoney, textOrderTotal, textCreate, textInvoiceTitle, textRemark;
    private TextView textName, textPhone, textAddress;
    private Button btnSub;
    private TextView textExpressName;
    private EditText editExpressNum;
    private TextView textDCancel, textDSure;
    OrderDetailType.AddressInfo addressInfo;
    MessageDetailType.AddressInfo addressInfo2;

    /**
     * Inflater used to build one goods row per item into llayoutGoodsInfo.
     */
    private LayoutInflater mInflater;

    /**
     * After-sales record id, set only on the refund path and handed to SalesReturnHandleActivity
     * as its "id" extra.
     */
    String service_id;
    /**
     * Courier code sent with ship and update requests; filled from the loaded order in status "2"
     * or from the courier picker's current choice.
     */
    private String code;

    ArrayList<OrderDetailType.Goods> goodList;
    ArrayList<MessageDetailType.Goods> goodList2;
    /**
     * courierList and titles are index-parallel: titles[i] is courierList[i].title, so a picker
     * position can look up the matching code.
     */
    ArrayList<CourierListType> courierList;
    ArrayList<String> titles = new ArrayList<>();
    /**
     * Courier name currently chosen in the picker, copied into textExpressName when the picker
     * closes.
     */
    private String title;

    /**
     * Order matters: views must be linked before listeners are bound, and ensureUi starts the
     * network calls whose callbacks write into those views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navSetContentView(R.layout.activity_order_detail2);
        // Inflater comes from the base context and is used only for the goods rows.
        mInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        linkUiVar();
        bindListener();
        ensureUi();
    }

    /**
     * Looks up every view field once; each later use assumes these lookups have already run.
     */
    @Override
    public void linkUiVar() {
        mScrollView = (ScrollView) findViewById(R.id.mScrollView);
        textName = (TextView) findViewById(R.id.textName);
        textPhone = (TextView) findViewById(R.id.textPhone);
        textAddress = (TextView) findViewById(R.id.textAddress);
        textGoodsMoney = (TextView) findViewById(R.id.textGoodsMoney);
        textOrderMoney = (TextView) findViewById(R.id.textOrderMoney);
        textExpressMoney = (TextView) findViewById(R.id.textExpressMoney);
        textOrderTotal = (TextView) findViewById(R.id.textOrderTotal);
        textCreate = (TextView) findViewById(R.id.textCreate);
        textInvoiceTitle = (TextView) findViewById(R.id.textInvoiceTitle);
        textRemark = (TextView) findViewById(R.id.textRemark);
        llayoutGoodsInfo = (LinearLayout) findViewById(R.id.llayoutGoodsInfo);
        llayoutSub = (LinearLayout) findViewById(R.id.llayoutSub);
        btnSub = (Button) findViewById(R.id.btnSub);
        llayoutExpressInfo = (LinearLayout) findViewById(R.id.llayoutExpressInfo);
        textExpressName = (TextView) findViewById(R.id.textExpressName);
        editExpressNum = (EditText) findViewById(R.id.editExpressNum);
        textDCancel = (TextView) findViewById(R.id.textDCancel);
        textDSure = (TextView) findViewById(R.id.textDSure);
    }

    @Override
    public void bindListener() {
        // Branches on the button's current label rather than on order_status; the callbacks set
        // the label, so the refund label opens refund handling and any other label opens the
        // courier entry panel.
        btnSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (btnSub.getText().toString().equals("处理退款申请")) {
                    Intent intent = new Intent(mContext, SalesReturnHandleActivity.class);
                    intent.putExtra("id", service_id);
                    intent.putExtra("order_status", order_status);
                    startActivity(intent);
                } else {
                    llayoutExpressInfo.setVisibility(View.VISIBLE);
                }
            }
        });
        // Opens the courier picker; it does nothing until the courier list has loaded, because
        // showExpress returns early on an empty titles list.
        textExpressName.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpress();
            }
        });
        // Hides the courier panel and the keyboard without sending anything; the entered values
        // stay in place for the next opening.
        textDCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutExpressInfo.setVisibility(View.GONE);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editExpressNum.getWindowToken(), 0);
            }
        });
        // Hides the panel first, then checks the courier name before the number, so at most one
        // missing-field message shows per click.
        textDSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                llayoutExpressInfo.setVisibility(View.GONE);
                String courier_no = editExpressNum.getText().toString().trim();
                String courier_name = textExpressName.getText().toString().trim();
                if (courier_name.length() == 0) {
                    showMessage("请选择快递名称");
                } else if (courier_no.length() == 0) {
                    showMessage("请输入快递单号");
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editExpressNum.getWindowToken(), 0);

                    // Hides the content behind the loading layout until callback_send restores it
                    // on success or failure.
                    mScrollView.setVisibility(View.GONE);
                    showLoadingLayout("加载中...");
                    // Status "1" (not yet shipped) calls the ship endpoint; any other status
                    // updates the courier on an order that has already shipped.
                    if (order_status.equals("1")) {
                        new Api(callback_send, mApp).orderSendAction(order_sn, courier_no, courier_name, code);
                    } else {
                        new Api(callback_send, mApp).updateCourier(order_sn, courier_no, courier_name, code);
                    }
                }
            }
        });
    }

    /**
     * Reads the intent extras, hides content and the submit bar, then starts the detail or message
     * request and the courier-list request; either callback may dismiss the loading layout first.
     */
    @Override
    public void ensureUi() {
        setNavbarTitleText("订单详情");
        order_sn = getIntent().getStringExtra("order_sn");
        id = getIntent().getStringExtra("id");
        order_status = getIntent().getStringExtra("order_status");
        is_message = getIntent().getIntExtra("is_message", 0);

        mScrollView.setVisibility(View.GONE);
        llayoutSub.setVisibility(View.GONE);

        showLoadingLayout("加载中...");

        // Only is_message == 2 loads by message id; every other value, including the default 0,
        // loads the order detail by order_sn.
        if (is_message == 2) {
            new Api(callback_message, mApp).messageView(id);
        } else {
            new Api(callback_info, mApp).orderDetail(order_sn);
        }
        new Api(callback_courier_list, mApp).courierList();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // 订单详情
    CallBack callback_info = new CallBack() {
        // Parses the detail, maps its status to a button label, and fills address, invoice,
        // remark, amounts, date and goods rows; content is shown even if parsing throws partway
        // through.
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                OrderDetailType orderDetailType = gson.fromJson(response, OrderDetailType.class);
                order_status = orderDetailType.status;
                // Status mapping: "1" gives the ship label, "2" gives the modify label and
                // pre-fills the courier panel and code, "-3" gives the refund label and stores the
                // service id. Other statuses keep the layout's default label.
                if (orderDetailType.status.equals("1")) {
                    btnSub.setText("发货");
                } else if (orderDetailType.status.equals("2")) {
                    btnSub.setText("修改发货");
                    code = orderDetailType.courier_code;
                    textExpressName.setText(orderDetailType.courier_name);
                    editExpressNum.setText(orderDetailType.courier_no);
                } else if (orderDetailType.status.equals("-3")) {
                    btnSub.setText("处理退款申请");
                    service_id = orderDetailType.serviceInfo.id;
                }

                if (orderDetailType.addressInfo != null) {
                    addressInfo = orderDetailType.addressInfo;
                    textName.setText(addressInfo.name);
                    textPhone.setText(addressInfo.tel);
                    textAddress.setText("收货地址：" + addressInfo.address);
                }
                // The invoice title is set only when is_invoice is "1"; a company name, if
                // present, is appended in parentheses, e.g. title "Personal" with company "ACME"
                // shows "Personal(ACME)".
                if (orderDetailType.is_invoice.equals("1")) {
                    if (orderDetailType.company_name.length() > 0) {
                        textInvoiceTitle.setText(orderDetailType.invoice_title + "(" + orderDetailType.company_name + ")");
                    } else {
                        textInvoiceTitle.setText(orderDetailType.invoice_title);
                    }
                }
                // An empty remark shows "无" ("none") in place of a blank line.
                if (orderDetailType.remark.length() == 0) {
                    textRemark.setText("无");
                } else {
                    textRemark.setText(orderDetailType.remark);
                }
                textGoodsMoney.setText("￥" + orderDetailType.good_price);
                // The order amount and order total both show pay_price; courier_price has its own
                // line.
                textOrderMoney.setText("￥" + orderDetailType.pay_price);
                textExpressMoney.setText("￥" + orderDetailType.courier_price);
                textOrderTotal.setText("￥" + orderDetailType.pay_price);
                textCreate.setText(orderDetailType.created_at);
                if (orderDetailType.goodList != null) {
                    goodList = orderDetailType.goodList;
                    // Clears old rows before adding new ones, so a repeated load does not stack
                    // duplicate goods rows.
                    llayoutGoodsInfo.removeAllViews();
                    for (int i = 0; i < goodList.size(); i++) {
                        // Each row is inflated with a null parent and added afterwards, one row
                        // per item in list order.
                        View view = mInflater.inflate(R.layout.list_item_goods, null);
                        ImageView imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
                        TextView textName = (TextView) view.findViewById(R.id.textName);
                        TextView textSpec = (TextView) view.findViewById(R.id.textSpec);
                        TextView textPrice = (TextView) view.findViewById(R.id.textPrice);
                        TextView textNum = (TextView) view.findViewById(R.id.textNum);

                        ImageLoaderUtil.setImage(imageIcon, goodList.get(i).image, R.drawable.default_image_160);
                        textName.setText(goodList.get(i).good_name);
                        textPrice.setText(goodList.get(i).good_price);
                        textNum.setText("x" + goodList.get(i).good_num);
                        textSpec.setText(goodList.get(i).spec_detail);
                        llayoutGoodsInfo.addView(view);
                    }
                }
            } catch (Exception e) {
                // Parse errors are only logged; the lines after the catch still reveal content and
                // remove the loading layout.
                e.printStackTrace();
            }
            mScrollView.setVisibility(View.VISIBLE);
            llayoutSub.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }

        // A failure reporting a login elsewhere ("异地登录") clears the stored token and push setting
        // and opens sign-in; any other failure just shows its message.
        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            if (message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(message);
            }
            dismissLoadingLayout();
        }
    };

    // 系统消息处理
    CallBack callback_message = new CallBack() {
        // Fills the same views as the detail callback from the message's embedded orderInfo, but
        // chooses the button label from the order_status passed in the intent rather than from the
        // response.
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                MessageDetailType messageDetailType = gson.fromJson(response, MessageDetailType.class);
                order_sn = messageDetailType.orderInfo.order_sn;
                // Unlike the detail path, every status other than "1" and "2" falls through to the
                // refund label and reads serviceInfo.id.
                if (order_status.equals("1")) {
                    btnSub.setText("发货");
                } else if (order_status.equals("2")) {
                    btnSub.setText("修改发货");
                    code = messageDetailType.orderInfo.courier_code;
                    textExpressName.setText(messageDetailType.orderInfo.courier_name);
                    editExpressNum.setText(messageDetailType.orderInfo.courier_no);
                } else {
                    btnSub.setText("处理退款申请");
                    service_id = messageDetailType.serviceInfo.id;
                }

                if (messageDetailType.orderInfo.addressInfo != null) {
                    addressInfo2 = messageDetailType.orderInfo.addressInfo;
                    textName.setText(addressInfo2.name);
                    textPhone.setText(addressInfo2.tel);
                    textAddress.setText("收货地址：" + addressInfo2.address);
                }
                if (messageDetailType.orderInfo.is_invoice.equals("1")) {
                    if (messageDetailType.orderInfo.company_name.length() > 0) {
                        textInvoiceTitle.setText(messageDetailType.orderInfo.invoice_title + "(" + messageDetailType.orderInfo.company_name + ")");
                    } else {
                        textInvoiceTitle.setText(messageDetailType.orderInfo.invoice_title);
                    }
                }
                if (messageDetailType.orderInfo.remark.length() == 0) {
                    textRemark.setText("无");
                } else {
                    textRemark.setText(messageDetailType.orderInfo.remark);
                }
                textGoodsMoney.setText("￥" + messageDetailType.orderInfo.good_price);
                textOrderMoney.setText("￥" + messageDetailType.orderInfo.pay_price);
                textExpressMoney.setText("￥" + messageDetailType.orderInfo.courier_price);
                textOrderTotal.setText("￥" + messageDetailType.orderInfo.pay_price);
                textCreate.setText(messageDetailType.orderInfo.created_at);
                if (messageDetailType.orderInfo.goodList != null) {
                    goodList2 = messageDetailType.orderInfo.goodList;
                    llayoutGoodsInfo.removeAllViews();
                    for (int i = 0; i < goodList2.size(); i++) {
                        View view = mInflater.inflate(R.layout.list_item_goods, null);
                        ImageView imageIcon = (ImageView) view.findViewById(R.id.imageIcon);
                        TextView textName = (TextView) view.findViewById(R.id.textName);
                        TextView textSpec = (TextView) view.findViewById(R.id.textSpec);
                        TextView textPrice = (TextView) view.findViewById(R.id.textPrice);
                        TextView textNum = (TextView) view.findViewById(R.id.textNum);

                        ImageLoaderUtil.setImage(imageIcon, goodList2.get(i).image, R.drawable.default_image_160);
                        textName.setText(goodList2.get(i).good_name);
                        textPrice.setText(goodList2.get(i).good_price);
                        textNum.setText("x" + goodList2.get(i).good_num);
                        textSpec.setText(goodList2.get(i).spec_detail);
                        llayoutGoodsInfo.addView(view);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mScrollView.setVisibility(View.VISIBLE);
            llayoutSub.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
            // Broadcast once the message content is shown, so other screens can react to the
            // message having been viewed.
            sendBroadcast("com.evneren.msgview");
        }

        // Same failure handling as callback_info, including the forced sign-in when the login is
        // reported elsewhere.
        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            if (message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(message);
            }
            dismissLoadingLayout();
        }
    };

    /**
     * Runs after a ship or update request; the success message depends on whether the order was
     * still in status "1" before the request.
     */
    CallBack callback_send = new CallBack() {
        @Override
        public void onSuccess(String response) {
            if (order_status.equals("1")) {
                showMessage("发货成功！");
            } else {
                showMessage("修改发货成功！");
            }
            // The broadcast lets other screens react to the shipment, then the local status moves
            // to "2" so the next confirm calls updateCourier.
            sendBroadcast("com.evneren.sendgoods");
            order_status = "2";
            btnSub.setText("修改发货");
            mScrollView.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }

        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            if (message.equals("异地登录")) {
                showMessage("用户状态失效，请重新登录！");
                mApp.setPreference("local.evneren.token", "");
                mApp.setPreference("local.evneren.PUSH", null);
                Intent intent = new Intent(mContext, SignInActivity.class);
                startActivity(intent);
            } else {
                showMessage(message);
            }
            // The content is shown again on failure too, because the confirm handler hid it before
            // sending.
            mScrollView.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }
    };

    //快递公司
    CallBack callback_courier_list = new CallBack() {
        // Deserializes a JSON array of couriers and appends each title to titles in the same
        // order, keeping the two lists index-aligned.
        @Override
        public void onSuccess(String response) {
            Gson gson = new Gson();
            try {
                Type myClass = new TypeToken<ArrayList<CourierListType>>() {
                }.getType();
                courierList = gson.fromJson(response, myClass);
                for (int i = 0; i < courierList.size(); i++) {
                    titles.add(courierList.get(i).title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Also reveals the content, so if this response arrives before the order response the
            // content shows before the submit bar does.
            mScrollView.setVisibility(View.VISIBLE);
            dismissLoadingLayout();
        }

        @Override
        public void onFailure(String message) {
            super.onFailure(message);
            showMessage(message);
            dismissLoadingLayout();
        }
    };

    /**
     * Builds a full-screen bottom-animated dialog with a wheel of courier titles; title and code
     * track the wheel, and every way of closing the dialog writes title into the courier field.
     */
    private void showExpress() {
        // Returns with no dialog while the courier list is empty or has not loaded yet.
        if (titles.size() == 0) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.my_new_pop_layout);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setWindowAnimations(R.style.AnimBottom);
        WheelView expressName = (WheelView) window.findViewById(R.id.expressName);
        expressName.setItems(titles);
        // Starts on the middle entry and records it as the current choice; e.g. with 5 couriers
        // the wheel starts at index 2 and title and code come from entry 2.
        expressName.setSelection(titles.size() / 2);
        title = titles.get(titles.size() / 2);
        code = courierList.get(titles.size() / 2).code;

        expressName.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                if (selectedIndex <= titles.size()) {
                    title = titles.get(selectedIndex - 1);
                    code = courierList.get(selectedIndex - 1).code;
                }
            }
        });

        TextView textCancel = (TextView) window.findViewById(R.id.textCancel);
        TextView textSure = (TextView) window.findViewById(R.id.textSure);
        // Confirm and cancel act the same: both close the dialog and write the current title into
        // the courier field.
        textSure.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                textExpressName.setText(title);
            }
        });
        textCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                textExpressName.setText(title);
            }
        });

        LinearLayout llayoutNone = (LinearLayout) window.findViewById(R.id.llayoutNone);
        // Touching the area outside the wheel also closes the dialog and keeps the current title;
        // returning false leaves the touch event unconsumed.
        llayoutNone.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.cancel();
                textExpressName.setText(title);
                return false;
            }
        });
    }

}
