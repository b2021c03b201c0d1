/*
 * Shows a paged list of rides fetched from the "trip/trip-list" endpoint inside a pull-to-refresh
 * list. onCreate wires the views and loads page 1, pulling down reloads from page 1, and reaching
 * the last visible item asks for the next page. Every load goes through getRideList, which shares
 * page, list and isOnLoading with its response callbacks. That sharing means a new load is ignored
 * while one is pending, and a failed next-page load leaves the page counter where it was before.
 */
package cn.calvadex.client.ride;

import android.app.Activity;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;

import cn.calvadex.client.R;
import cn.calvadex.client.adapter.RideAdapter;
import cn.calvadex.client.model.Response;
import cn.calvadex.client.model.RideModel;
import cn.calvadex.client.util.APIUtil;
import cn.calvadex.client.widget.pulltorefresh.PullToRefreshListView;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RideListActivity extends Activity implements View.OnClickListener {

    private LinearLayout ll_back;
    private PullToRefreshListView plv_ride;
    private RideAdapter rideAdapter;

    /**
     * One-based number of the page most recently requested or in flight.
     */
    private int page = 1;
    /**
     * The same list instance is given to RideAdapter, and getRideList only clears and appends to
     * it, never reassigning it.
     */
    private List<RideModel> list = new ArrayList<>();
    /**
     * True while a request is pending; each success and fail path resets it, or every later load
     * would be dropped.
     */
    private boolean isOnLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride_list);

        initView();
        registerListener();
        getRideList(0);
    }

    private void initView() {
        ll_back = findViewById(R.id.ll_back);
        plv_ride = findViewById(R.id.plv_ride);

        rideAdapter = new RideAdapter(list, this);
        plv_ride.setAdapter(rideAdapter);
    }

    private void registerListener() {
        ll_back.setOnClickListener(this);

        plv_ride.setOnRefreshListener(refreshView -> {
            String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

            getRideList(0);
        });

        plv_ride.setOnLastItemVisibleListener(() -> {
            getRideList(1);
        });
    }

    /**
     * state 0 reloads from page 1 and replaces the list, state 1 appends the next page, any other
     * value resends the current page. Example: page 3 with state 1 requests page 4, and on failure
     * page goes back to 3.
     */
    private void getRideList(int state) {
        // A call made while a request is pending is dropped without any request.
        if (!isOnLoading) {
            if (state == 1) {
                page++;
            } else if (state == 0) {
                page = 1;
            }

            isOnLoading = true;
            APIUtil apiUtil = APIUtil.getInstance(getApplicationContext());
            apiUtil.post("trip/trip-list", apiUtil.getNameValuePair().put("page", page + ""), new APIUtil.ResponseCallBack() {
                @Override
                public void success(JSONObject jsonObject) {
                    Response response = new Response(jsonObject);
                    if (response.isSuccess()) {
                        List<RideModel> rideModelList = (List<RideModel>) response.getListModel(new TypeToken<List<RideModel>>() {
                        }, "trip_list");

                        // A successful response without a usable "trip_list" falls through to the
                        // failure handling below.
                        if (rideModelList != null) {
                            if (state == 0) {
                                list.clear();
                            }

                            list.addAll(rideModelList);
                            rideAdapter.notifyDataSetChanged();

                            isOnLoading = false;
                            plv_ride.onRefreshComplete();
                            return;
                        }
                    }

                    // Undo the increment so the next scroll to the end asks for the same page
                    // again.
                    if (state == 1) {
                        page--;
                    }

                    isOnLoading = false;
                    plv_ride.onRefreshComplete();
                }

                @Override
                public void fail(String volleyError) {
                    if (state == 1) {
                        page--;
                    }

                    isOnLoading = false;
                    plv_ride.onRefreshComplete();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                finish();
                break;

            default:
                break;
        }
    }
}
