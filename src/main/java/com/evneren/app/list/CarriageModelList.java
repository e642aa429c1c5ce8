/*
 * Shows the freight entries returned by Api.freightList in a pull-to-refresh list, one row per
 * entry with its area, first and additional quantity and price. asyncData sends the request
 * through a new Api. The callback parses the reply into CarriageListType objects, toggles the
 * owner activity's empty view and fills mDataList. Row buttons either open
 * CarriageModelAddActivity to edit the entry or ask CarriageModelListActivity to confirm deletion.
 * A failure reported as 异地登录 clears the stored token and push preference and opens SignInActivity.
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
import com.evneren.app.management.CarriageModelAddActivity;
import com.evneren.app.management.CarriageModelListActivity;
import com.evneren.app.type.CarriageListType;
import com.evneren.app.user.SignInActivity;
import com.evneren.app.widget.FLActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class CarriageModelList extends MSPullListView {

    private final String TAG = "CarriageModelList";
    private MainApplication mainApp;
    boolean refresh = true;
    CarriageModelListActivity activity;

    /**
     * Keeps the activity so that the empty view and the delete dialog can be driven from this
     * list.
     */
    public CarriageModelList(PullToRefreshListView lv, CarriageModelListActivity activity) {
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
     * Handles the freightList reply. Text that is not a JSON array of CarriageListType leaves
     * items null.
     */
    CallBack callback = new CallBack() {
        @Override
        public void onSuccess(String content) {

            Gson gson = new Gson();
            Type myClass = new TypeToken<ArrayList<CarriageListType>>() {
            }.getType();

            ArrayList<CarriageListType> items = null;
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
                        // An empty array shows the activity's empty view, and a non-empty one
                        // hides it before appending. A null items touches neither, so the empty
                        // view keeps its earlier state.
                        if (items.size() == 0) {
                            showSearchEmpty();
                        } else {
                            DisSearchEmpty();
                            mDataList.addAll(items);
                        }
                    }
                    break;
                default:
                    break;
            }

            // freightList sends no page number, so load-more is turned off after every reply.
            setMorePage(false);
            setFinish();
            ((FLActivity) mActivity).dismissLoadingLayout();
        }

        @Override
        public void onFailure(String msg) {
            // The base handler runs first, then the list is emptied on any failure.
            super.onFailure(msg);
            mLVIsList.clear();
            mDataList.clear();
            // 异地登录 blanks the stored token and clears the push preference before opening the
            // sign-in screen. Any other message is shown as it is.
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
        // Rows whose data is not a CarriageListType keep only what the base class drew.
        if (mDataList.get(position) instanceof CarriageListType) {
            final CarriageListType carriageListType = (CarriageListType) mDataList.get(position);
            TextView textProvince = (TextView) view.findViewById(R.id.textProvince);
            TextView textFirstNum = (TextView) view.findViewById(R.id.textFirstNum);
            TextView textFirstCarriage = (TextView) view.findViewById(R.id.textFirstCarriage);
            TextView textAddNum = (TextView) view.findViewById(R.id.textAddNum);
            TextView textAddCarriage = (TextView) view.findViewById(R.id.textAddCarriage);
            LinearLayout llayoutModify = (LinearLayout) view.findViewById(R.id.llayoutModify);
            LinearLayout llayoutDelete = (LinearLayout) view.findViewById(R.id.llayoutDelete);

            textProvince.setText(carriageListType.area);
            textFirstNum.setText(carriageListType.first_num);
            textFirstCarriage.setText(carriageListType.first_price);
            textAddNum.setText(carriageListType.re_num);
            textAddCarriage.setText(carriageListType.re_price);

            // Opens CarriageModelAddActivity with edit_type 11, along with this entry's area_ids
            // and its id as model_id.
            llayoutModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, CarriageModelAddActivity.class);
                    intent.putExtra("edit_type", 11);
                    intent.putExtra("area_ids", carriageListType.area_ids);
                    intent.putExtra("model_id", carriageListType.id);
                    mActivity.startActivity(intent);
                }
            });

            // Nothing is removed here. The entry's id goes to the activity's showDialogTip.
            llayoutDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialog(carriageListType.id);
                }
            });
        }
    }

    private View.OnClickListener itemOnClickListener;

    @Override
    public MSListViewItem matchListItem(Object obj, int position) {
        // Returns null for any object that is not a CarriageListType.
        MSListViewItem LVItem = null;
        if (obj instanceof CarriageListType) {
            LVItem = new MSListViewItem(position, mActivity,
                    R.layout.list_item_carriage_model, itemOnClickListener);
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
        api.freightList();
    }

    public void showDialog(String id) {
        activity.showDialogTip(id);
    }

    /**
     * Delegates to the activity, which owns the empty view.
     */
    public void showSearchEmpty() {
        activity.showEmpty();
    }

    /**
     * Delegates to the activity, which hides its empty view.
     */
    public void DisSearchEmpty() {
        activity.disshowEmpty();
    }

}
