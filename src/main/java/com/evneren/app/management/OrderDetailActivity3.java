/*
 * Shows one order's details, reached either from an order or from a message. ensureUi reads
 * order_sn, id and is_message from the launching Intent, hides the content behind a loading
 * layout, and starts one of two Api requests. Each request answers through its own callback. Both
 * callbacks parse the JSON with Gson and fill the same address, invoice, remark, money and date
 * views, then rebuild the goods rows inside llayoutGoodsInfo. Only the message path sends a
 * broadcast after a successful load. On a failure that matches one specific server string, the
 * stored token is cleared and sign-in is opened.
 */
package com.evneren.app.management;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.mslibs.api.CallBack;
import com.evneren.app.R;
import com.evneren.app.api.Api;
import com.evneren.app.type.MessageDetailType;
import com.evneren.app.type.OrderDetailType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.util.ImageLoaderUtil;
import com.evneren.app.widget.FLActivity;

import java.util.ArrayList;

public class OrderDetailActivity3 extends FLActivity{
	private ScrollView mScrollView;
	
	private TextView textName,textPhone,textAddress,textInvoiceTitle,textRemark,textGoodsMoney,textOrderMoney,
					textExpressMoney,textOrderTotal,textCreate;
	private LinearLayout llayoutGoodsInfo;
	private LayoutInflater mInflater;
	/**
	 * Last address and goods parsed on the order-detail path; addressInfo2 and goodList2 below
	 * hold the same data from the message path.
	 */
	OrderDetailType.AddressInfo addressInfo;
	ArrayList<OrderDetailType.Goods> goodList;
	MessageDetailType.AddressInfo addressInfo2;
	ArrayList<MessageDetailType.Goods> goodList2;
	String id;
	/**
	 * Defaults to 0 when the extra is absent, and only the value 2 selects the message request.
	 */
	int is_message;
	String order_sn;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		navSetContentView(R.layout.activity_order_detail3);
		// This must be set before ensureUi starts a request, because both onSuccess callbacks
		// inflate goods rows with it.
		mInflater = (LayoutInflater) mActivity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// linkUiVar has to run before ensureUi, which hides mScrollView, and before any callback
		// writes into the bound TextViews.
		linkUiVar();
		bindListener();
		ensureUi();
    }
	
	@Override
	public void linkUiVar(){
		mScrollView=(ScrollView) findViewById(R.id.mScrollView);
		
		textName=(TextView) findViewById(R.id.textName);
		textPhone=(TextView) findViewById(R.id.textPhone);
		textAddress=(TextView) findViewById(R.id.textAddress);
		
		textGoodsMoney=(TextView) findViewById(R.id.textGoodsMoney);
		textOrderMoney=(TextView) findViewById(R.id.textOrderMoney);
		textExpressMoney=(TextView) findViewById(R.id.textExpressMoney);
		textOrderTotal=(TextView) findViewById(R.id.textOrderTotal);
		
		textCreate=(TextView) findViewById(R.id.textCreate);
		textInvoiceTitle=(TextView) findViewById(R.id.textInvoiceTitle);
		textRemark=(TextView) findViewById(R.id.textRemark);
		
		llayoutGoodsInfo=(LinearLayout) findViewById(R.id.llayoutGoodsInfo);
	}
	
	@Override
	public void bindListener(){
	}
	
	@Override
	public void ensureUi(){
		setNavbarTitleText("订单详情");
		// order_sn is used only on the order path and id only on the message path; an absent extra
		// reads as null.
		order_sn=getIntent().getStringExtra("order_sn");
		id=getIntent().getStringExtra("id");
		is_message=getIntent().getIntExtra("is_message", 0);
		// The content stays hidden until onSuccess shows it; onFailure only dismisses the loading
		// layout, so after a failure the page stays empty.
		mScrollView.setVisibility(View.GONE);
		showLoadingLayout("加载中...");
		// opened from a message: load the order through the message detail
		if(is_message==2){
			new Api(callback_message,mApp).messageView(id);
		}else{
			new Api(callback_info,mApp).orderDetail(order_sn);
		}
	}
	
    @Override
    protected void onResume() { 
        super.onResume();
    }
    
    CallBack callback_info=new CallBack() {
    	@Override
    	public void onSuccess(String result) {
			Gson gson=new Gson();
			try {
				OrderDetailType data=gson.fromJson(result, OrderDetailType.class);
				// When addressInfo is null, the address views keep whatever the layout set.
				if(data.addressInfo!=null){
					addressInfo=data.addressInfo;
					textName.setText(addressInfo.name);
					textPhone.setText(addressInfo.tel);
					textAddress.setText("收货地址："+addressInfo.address);
				}
				// The invoice title is written only when is_invoice is "1". For example,
				// invoice_title "A" with company_name "B" shows "A(B)", and an empty company_name
				// shows just "A".
				if(data.is_invoice.equals("1")){
					if(data.company_name.length()>0){
						textInvoiceTitle.setText(data.invoice_title+"("+data.company_name+")");
					}else{
						textInvoiceTitle.setText(data.invoice_title);
					}
				}
				// An empty remark gets the placeholder text instead of a blank line.
				if(data.remark.length()==0){
					textRemark.setText("无");
				}else{
					textRemark.setText(data.remark);
				}
				// Amounts are shown as the server strings behind a yuan sign, with no formatting.
				// Order money and total both come from pay_price.
				textGoodsMoney.setText("￥"+data.good_price);
				textOrderMoney.setText("￥"+data.pay_price);
				textExpressMoney.setText("￥"+data.courier_price);
				textOrderTotal.setText("￥"+data.pay_price);
				textCreate.setText(data.created_at);
				
				if(data.goodList!=null){
					goodList=data.goodList;
					// Old rows are cleared first, so a repeated response does not duplicate items.
					// A null goodList leaves the earlier rows in place.
					llayoutGoodsInfo.removeAllViews();
					for(int i=0;i<goodList.size();i++){
						View layoutView = mInflater.inflate(R.layout.list_item_goods,null);
						ImageView imageIcon=(ImageView) layoutView.findViewById(R.id.imageIcon);
						// This local shadows the textName field inside the loop; the field still
						// holds the recipient name.
						TextView textName=(TextView) layoutView.findViewById(R.id.textName);
						TextView textSpec=(TextView) layoutView.findViewById(R.id.textSpec);
						TextView textPrice=(TextView) layoutView.findViewById(R.id.textPrice);
						TextView textNum=(TextView) layoutView.findViewById(R.id.textNum);
						
						ImageLoaderUtil.setImage(imageIcon, goodList.get(i).image, R.drawable.default_image_160);
						textName.setText(goodList.get(i).good_name);
						textPrice.setText(goodList.get(i).good_price);
						textNum.setText("x"+goodList.get(i).good_num);
						textSpec.setText(goodList.get(i).spec_detail);
						llayoutGoodsInfo.addView(layoutView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
		};
		@Override
		public void onFailure(String s) {
			super.onFailure(s);
			// On this exact failure string the token is set to empty and the push preference to
			// null, then SignInActivity starts. This activity itself stays open.
			if(s.equals("异地登录")){
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH",null);
				Intent it=new Intent(mContext,SignInActivity.class);
				startActivity(it);
			}else{
				showMessage(s);
			}
			dismissLoadingLayout();
		}
	};
	
	CallBack callback_message=new CallBack() {
    	@Override
    	public void onSuccess(String result) {
			Gson gson=new Gson();
			try {
				MessageDetailType data=gson.fromJson(result, MessageDetailType.class);
				// Mirrors callback_info but reads everything through the nested orderInfo. A null
				// orderInfo throws into the catch, leaving the page visible but unfilled.
				if(data.orderInfo.addressInfo!=null){
					addressInfo2=data.orderInfo.addressInfo;
					textName.setText(addressInfo2.name);
					textPhone.setText(addressInfo2.tel);
					textAddress.setText("收货地址："+addressInfo2.address);
				}
				if(data.orderInfo.is_invoice.equals("1")){
					if(data.orderInfo.company_name.length()>0){
						textInvoiceTitle.setText(data.orderInfo.invoice_title+"("+data.orderInfo.company_name+")");
					}else{
						textInvoiceTitle.setText(data.orderInfo.invoice_title);
					}
				}
				if(data.orderInfo.remark.length()==0){
					textRemark.setText("无");
				}else{
					textRemark.setText(data.orderInfo.remark);
				}
				textGoodsMoney.setText("￥"+data.orderInfo.good_price);
				textOrderMoney.setText("￥"+data.orderInfo.pay_price);
				textExpressMoney.setText("￥"+data.orderInfo.courier_price);
				textOrderTotal.setText("￥"+data.orderInfo.pay_price);
				textCreate.setText(data.orderInfo.created_at);
				
				if(data.orderInfo.goodList!=null){
					goodList2=data.orderInfo.goodList;
					llayoutGoodsInfo.removeAllViews();
					for(int i=0;i<goodList2.size();i++){
						View layoutView = mInflater.inflate(R.layout.list_item_goods,null);
						ImageView imageIcon=(ImageView) layoutView.findViewById(R.id.imageIcon);
						TextView textName=(TextView) layoutView.findViewById(R.id.textName);
						TextView textSpec=(TextView) layoutView.findViewById(R.id.textSpec);
						TextView textPrice=(TextView) layoutView.findViewById(R.id.textPrice);
						TextView textNum=(TextView) layoutView.findViewById(R.id.textNum);
						
						ImageLoaderUtil.setImage(imageIcon, goodList2.get(i).image, R.drawable.default_image_160);
						textName.setText(goodList2.get(i).good_name);
						textPrice.setText(goodList2.get(i).good_price);
						textNum.setText("x"+goodList2.get(i).good_num);
						textSpec.setText(goodList2.get(i).spec_detail);
						llayoutGoodsInfo.addView(layoutView);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			mScrollView.setVisibility(View.VISIBLE);
			dismissLoadingLayout();
			// This broadcast is sent only after a successful response, once the page is shown.
			// Failures do not send it.
			sendBroadcast("com.evneren.msgview");
		};
		@Override
		public void onFailure(String s) {
			super.onFailure(s);
			if(s.equals("异地登录")){
				showMessage("用户状态失效，请重新登录！");
				mApp.setPreference("local.evneren.token", "");
				mApp.setPreference("local.evneren.PUSH",null);
				Intent it=new Intent(mContext,SignInActivity.class);
				startActivity(it);
			}else{
				showMessage(s);
			}
			dismissLoadingLayout();
		}
	};
}
