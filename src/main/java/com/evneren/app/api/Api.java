/*
 * Builds and sends the app's server requests and unwraps their JSON replies. The two-argument
 * constructor takes a CallBack and, when the application holds a non-empty token, puts that token
 * into the shared params. Each request method then adds its own fields to the same params object
 * and passes it, with the inherited handler, to Client.get or Client.post for a relative endpoint
 * path. parse reads the reply envelope: it throws ResponseException unless success equals 1, and
 * otherwise returns the data member as text. Because params lasts as long as the instance, the
 * list classes in this program build a new Api for each request.
 */
package com.evneren.app.api;

import android.text.TextUtils;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.mslibs.api.BaseApi;
import com.mslibs.api.CallBack;
import com.mslibs.api.ResponseException;
import com.evneren.app.main.MainApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Api extends BaseApi {

    protected String TAG = "Api";

    /**
     * Gives an instance with no callback, a null mApp and no token key in params.
     */
    public Api() {
    }

    /**
     * Field initializers run before this body, so params already exists when the token is put into
     * it. A null app or an empty token leaves hastoken false, and requests then go out with no
     * token key.
     */
    public Api(CallBack callback, MainApplication mainapp) {
        super(callback);
        setLog(true);
        if (mainapp != null) {
            mApp = mainapp;
            String token = mApp.getToken();
            if (!TextUtils.isEmpty(token)) {
                hastoken = true;
                params.put("token", token);
            }
        }
    }

    /**
     * Only the constructor sets this, and only after it has put a token into params.
     */
    boolean hastoken = false;

    /**
     * Every request method of this instance shares this object. Keys from an earlier call stay in
     * place for later calls, and putting the same key again replaces its value.
     */
    private RequestParams params = new RequestParams();
    private MainApplication mApp;

    /**
     * Returns true when no token was attached, so true means the caller has no session. The result
     * reflects the state at construction and ignores any later change to the stored token.
     */
    public boolean checkLogin() {
        return !hastoken;
    }

    @Override
    public void onStart() {

    }

    /**
     * Keys are scanned in whatever order the object gives them. For example,
     * {"success":1,"data":[{"id":"7"}]} returns the text [{"id":"7"}], while
     * {"success":0,"message":"bad"} throws ResponseException("bad").
     */
    @Override
    public String parse(String source) throws ResponseException,
            JSONException {
        // Stays null when the reply has no data key, and a successful parse then returns null.
        String data = null;
        JSONObject jsonObject = new JSONObject(source);
        Iterator<String> iterator = jsonObject.keys();
        // Defaults to 0, so a reply with no success key is treated as a failure. Its message is
        // empty unless a message key is present.
        int success = 0;
        String message = "";
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.equals("success")) {
                success = jsonObject.getInt(key);
            } else if (key.equals("message")) {
                message = jsonObject.getString(key);
            } else if (key.equals("data")) {
                data = jsonObject.getString(key);
            } else if (key.equals("code")) {
                // The value of code is read and then dropped. getInt still throws JSONException if
                // that value cannot be read as a number.
                jsonObject.getInt(key);
            }
        }
        if (success != 1) {
            throw new ResponseException(message);
        }
        return data;
    }

    @Override
    public void onSuccess() {

    }

    @Override
    public void onFailure(String msg, int responseStatus) {

    }

    @Override
    public void start() {

    }

    @Override
    public void retry() {
    }

    public void test(String key) {
    }

    public void test() {
    }

    // ----------------登录----------------

    public void signIn(String account, String password) {
        // Sent by POST together with the token, if the constructor found one.
        params.put("account", account);
        params.put("password", password);
        Client.post("api/manager/signIn", params, this.handler);
    }

    public void getCode(String mobile, int type, String s) {
        // mobile, type and s are added unchanged and sent with a GET.
        params.put("mobile", mobile);
        params.put("type", type);
        params.put("s", s);
        Client.get("api/manager/getCode", params, this.handler);
    }

    public void resetPwd(String account, String code, String pwd) {
        // account, code and the new pwd are sent by POST.
        params.put("account", account);
        params.put("code", code);
        params.put("pwd", pwd);
        Client.post("api/manager/resetPwd", params, this.handler);
    }

    // ----------------账号----------------

    public void info() {
        // Sends only what params already holds, which is the token when the constructor found one.
        Client.get("api/manager/info", params, this.handler);
    }

    public void updatePwd(String pwd, String code) {
        // The new pwd and its code are sent by POST.
        params.put("pwd", pwd);
        params.put("code", code);
        Client.post("/api/manager/updatePwd", params, this.handler);
    }

    public void updateCover(String cover) {
        // An empty path attaches no file, but the POST is still sent.
        if (!TextUtils.isEmpty(cover)) {
            Log.e(TAG, "upload image " + cover);
            File myFile = new File(cover);
            try {
                params.put("cover", myFile, "image/jpeg");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
        }
        Client.post("api/manager/updateCover", params, this.handler);
    }

    public void upload(String userfile, String flag) {
        // flag is added only together with a file, so an empty userfile posts neither a file nor a
        // flag.
        if (!TextUtils.isEmpty(userfile)) {
            Log.e(TAG, "upload image " + userfile);
            File myFile = new File(userfile);
            try {
                params.put("userfile", myFile, "image/jpeg");
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
            }
            params.put("flag", flag);
        }
        Client.post("api/common/upload", params, this.handler);
    }

    public void updatePayPwd(String pwd, String rpwd, String code) {
        // pwd and rpwd are sent as given, and nothing here compares them.
        params.put("pwd", pwd);
        params.put("rpwd", rpwd);
        params.put("code", code);
        Client.post("api/manager/updatePayPwd", params, this.handler);
    }

    // ----------------支付宝账号----------------

    public void addAliPay(String ali_account, String ali_name, String code) {
        // Sent by GET, so ali_account, ali_name and code travel as query values.
        params.put("ali_account", ali_account);
        params.put("ali_name", ali_name);
        params.put("code", code);
        Client.get("api/manager/addAliPay", params, this.handler);
    }

    public void aliPayList() {
        // Used by AlipayList, which reads the reply as a JSON array of AlipayType.
        Client.get("api/manager/aliPayList", params, this.handler);
    }

    public void delAlipay(String id) {
        // The id of the account entry to delete is sent by GET.
        params.put("id", id);
        Client.get("api/manager/delAlipay", params, this.handler);
    }

    // ----------------系统消息----------------

    public void getSystemMessageList(int page, int limit) {
        // page and limit are sent as numbers, with no range checks here.
        params.put("page", page);
        params.put("limit", limit);
        Client.get("api/manager/getSystemMessageList", params, this.handler);
    }

    // ----------------商品管理----------------

    public void goodCategroyList(String fid, String type) {
        // fid and type are added as strings.
        params.put("fid", fid);
        params.put("type", type);
        Client.get("api/manager/goodCategroyList", params, this.handler);
    }

    public void addSpec(String good_uuid, String spec) {
        // good_uuid and spec are sent by GET.
        params.put("good_uuid", good_uuid);
        params.put("spec", spec);
        Client.get("api/manager/addSpec", params, this.handler);
    }

    public void addGood(String good_uuid, String name, String sub_name,
                        String category_id, String category_fid, String brokerage, String brokerage1,String brokerage2,String brokerage3,
                        String picture, String pics,
                        String spec_stock, String price, String stock, String is_spec,
                        String desc, String desc_pics,
                        String shop_url, String start_time, String end_time) {
        // Twenty fields go out in a single GET. editGood sends the same set plus good_price.
        params.put("good_uuid", good_uuid);
        params.put("name", name);
        params.put("sub_name", sub_name);
        params.put("category_id", category_id);
        params.put("category_fid", category_fid);
        params.put("brokerage", brokerage);
        params.put("brokerage1", brokerage1);
        params.put("brokerage2", brokerage2);
        params.put("brokerage3", brokerage3);
        params.put("picture", picture);
        params.put("pics", pics);
        params.put("spec_stock", spec_stock);
        params.put("price", price);
        params.put("stock", stock);
        params.put("is_spec", is_spec);
        params.put("desc", desc);
        params.put("desc_pics", desc_pics);
        params.put("shop_url", shop_url);
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        Client.get("api/manager/addGood", params, this.handler);
    }

    public void goodInfo(String good_uuid) {
        params.put("good_uuid", good_uuid);
        Client.get("api/manager/goodInfo", params, this.handler);
    }

    public void editGood(String good_uuid, String name, String sub_name,
                         String category_id, String category_fid, String brokerage, String brokerage1,String brokerage2,String brokerage3,
                         String picture, String pics, String spec_stock,
                         String good_price, String price, String stock, String is_spec,
                         String desc, String desc_pics, String shop_url, String start_time, String end_time) {
        // Same fields as addGood, in the same order, with good_price added just before price.
        params.put("good_uuid", good_uuid);
        params.put("name", name);
        params.put("sub_name", sub_name);
        params.put("category_id", category_id);
        params.put("category_fid", category_fid);
        params.put("brokerage", brokerage);
        params.put("brokerage1", brokerage1);
        params.put("brokerage2", brokerage2);
        params.put("brokerage3", brokerage3);
        params.put("picture", picture);
        params.put("pics", pics);
        params.put("spec_stock", spec_stock);
        params.put("good_price", good_price);
        params.put("price", price);
        params.put("stock", stock);
        params.put("is_spec", is_spec);
        params.put("desc", desc);
        params.put("desc_pics", desc_pics);
        params.put("shop_url", shop_url);
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        Client.get("api/manager/editGood", params, this.handler);
    }

    public void goodList(int page, int limit) {
        // page and limit are sent as given, with no range checks here.
        params.put("page", page);
        params.put("limit", limit);
        Client.get("api/manager/goodList", params, this.handler);
    }

    public void goodAction(String good_uuid, int type) {
        // good_uuid and the int type are sent as given.
        params.put("good_uuid", good_uuid);
        params.put("type", type);
        Client.get("api/manager/goodAction", params, this.handler);
    }

    // ----------------运费----------------
    public void getFreightAreas() {
        // Carries no fields of its own, only the token if one was set.
        Client.get("api/manager/getFreightAreas", params, this.handler);
    }

    public void freightAdd(String first_num, String first_price, String re_num, String re_price, String area_ids) {
        // All five values are strings, so number formatting is left to the caller. area_ids
        // travels as one string.
        params.put("first_num", first_num);
        params.put("first_price", first_price);
        params.put("re_num", re_num);
        params.put("re_price", re_price);
        params.put("area_ids", area_ids);
        Client.get("api/manager/freightAdd", params, this.handler);
    }

    public void freightInfo(String id) {
        params.put("id", id);
        Client.get("api/manager/freightInfo", params, this.handler);
    }

    public void freightEdit(String id, String first_num, String first_price, String re_num, String re_price, String area_ids) {
        // Same fields as freightAdd, plus the id of the entry being edited.
        params.put("id", id);
        params.put("first_num", first_num);
        params.put("first_price", first_price);
        params.put("re_num", re_num);
        params.put("re_price", re_price);
        params.put("area_ids", area_ids);
        Client.get("api/manager/freightEdit", params, this.handler);
    }

    public void freightList() {
        // Used by CarriageModelList, which reads the reply as a JSON array of CarriageListType. No
        // page or limit is sent.
        Client.get("api/manager/freightList", params, this.handler);
    }

    public void freightDelete(String id) {
        // The id of the freight entry to delete is sent by GET.
        params.put("id", id);
        Client.get("api/manager/freightDelete", params, this.handler);
    }

    // ----------------核销订单----------------

    public void verifyOrderList(int page, int limit) {
        // page and limit are sent as given.
        params.put("page", page);
        params.put("limit", limit);
        Client.get("api/manager/verifyOrderList", params, this.handler);
    }

    public void verifyConsumeCode(String code, String order_sn) {
        // code and order_sn are sent together by GET.
        params.put("code", code);
        params.put("order_sn", order_sn);
        Client.get("api/manager/verifyConsumeCode", params, this.handler);
    }

    // ----------------实物订单----------------

    public void orderList(int page, int limit, int type) {
        // page, limit and type are all added as numbers.
        params.put("page", page);
        params.put("limit", limit);
        params.put("type", type);
        Client.get("api/manager/orderList", params, this.handler);
    }

    public void orderDetail(String order_sn) {
        // The order_sn of the order to fetch is sent by GET.
        params.put("order_sn", order_sn);
        Client.get("api/manager/orderDetail", params, this.handler);
    }

    public void courierList() {
        // Carries no fields of its own, only the token if one was set.
        Client.get("api/manager/courierList", params, this.handler);
    }

    public void orderSendAction(String order_sn, String courier_no, String courier_name, String courier_code) {
        // orderSendAction and updateCourier send the same four fields and differ only in their
        // endpoint path.
        params.put("order_sn", order_sn);
        params.put("courier_no", courier_no);
        params.put("courier_name", courier_name);
        params.put("courier_code", courier_code);
        Client.get("api/manager/orderSendAction", params, this.handler);
    }

    public void updateCourier(String order_sn, String courier_no, String courier_name, String courier_code) {
        params.put("order_sn", order_sn);
        params.put("courier_no", courier_no);
        params.put("courier_name", courier_name);
        params.put("courier_code", courier_code);
        Client.get("api/manager/updateCourier", params, this.handler);
    }

    // ----------------财务管理----------------

    public void financeManager(String start_time, String end_time) {
        // start_time and end_time are sent as given strings, with no format check here.
        params.put("start_time", start_time);
        params.put("end_time", end_time);
        Client.get("api/manager/financeManager", params, this.handler);
    }

    public void encashment(String value, String type, String pay_pwd, String ali_name, String ali_account) {
        // Sent by POST, carrying pay_pwd together with the ali account fields.
        params.put("value", value);
        params.put("type", type);
        params.put("pay_pwd", pay_pwd);
        params.put("ali_name", ali_name);
        params.put("ali_account", ali_account);
        Client.post("api/manager/encashment", params, this.handler);
    }

    public void encashmentList(int page, int limit) {
        // page and limit are sent as given.
        params.put("page", page);
        params.put("limit", limit);
        Client.get("api/manager/encashmentList", params, this.handler);
    }

    // ----------------售后管理----------------

    public void goodServiceList(int page, int limit) {
        params.put("page", page);
        params.put("limit", limit);
        Client.get("api/manager/goodServiceList", params, this.handler);
    }

    public void serviceDetail(String id) {
        // The id of the service entry to fetch is sent by GET.
        params.put("id", id);
        Client.get("api/manager/serviceDetail", params, this.handler);
    }

    public void serviceAction(String id, int type) {
        // id and the int type are sent as given.
        params.put("id", id);
        params.put("type", type);
        Client.get("api/manager/serviceAction", params, this.handler);
    }

    // ----------------消息管理----------------

    public void messageList(int page, int limit, int status) {
        // status is added alongside page and limit.
        params.put("page", page);
        params.put("limit", limit);
        params.put("status", status);
        Client.get("api/manager/messageList", params, this.handler);
    }

    public void messageView(String id) {
        // The id of the message to view is sent by GET.
        params.put("id", id);
        Client.get("api/manager/messageView", params, this.handler);
    }

    // ----------------公共接口----------------

    public void updatePush(String user_id, String channel_id, String token) {
        // A null token becomes an empty string. It then replaces, under the same key, the session
        // token the constructor put in.
        if (token == null) {
            token = "";
        }
        params.put("user_id", user_id);
        params.put("channel_id", channel_id);
        // device_type is always sent as 1.
        params.put("device_type", 1);
        params.put("token", token);
        Client.get("api/common/updatePush", params, this.handler);
    }

    public void version(int type) {
        // The int type is the only field sent, besides any token.
        params.put("type", type);
        Client.get("api/common/version", params, this.handler);
    }

}
