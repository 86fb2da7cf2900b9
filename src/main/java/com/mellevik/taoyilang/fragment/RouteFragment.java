/*
 * Driver route tab: when the view is created, it posts to Url.QUERY_ROUTE with the saved cookie
 * and hands the station list to RouteListAdapter on the UI thread. The adapter calls back into
 * submitArriveStation with a station id and the next id. That method posts both to
 * Url.UPDATE_ROUTE and, on status 0, shows a toast and runs the route query again so the list
 * shows the new statuses. Status 10 from either call goes to SynUtils.outOfSession. Other
 * statuses, HTTP errors and network failures only show toasts.
 */
package com.mellevik.taoyilang.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.RouteListAdapter;
import com.mellevik.taoyilang.model.BaseModel;
import com.mellevik.taoyilang.model.RouteModel;
import com.mellevik.taoyilang.url.Url;
import com.mellevik.taoyilang.util.InterfaceUtils;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Tab 路线页（司机）：路线各站点，点击到达上报
 */
public class RouteFragment extends Fragment implements InterfaceUtils.ArriveClickCallBack {

    private View view;
    private ListView lv_route;
    private RouteListAdapter routeListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_route, container, false);
        lv_route = view.findViewById(R.id.lv_route);
        // Starts with a null list and this fragment as the arrive callback; rows appear once the
        // reply from initDataFromNet reaches updateData.
        routeListAdapter = new RouteListAdapter(getActivity(), null, this);
        lv_route.setAdapter(routeListAdapter);
        // Loads once per view creation, unlike the express tabs, which reload on every resume.
        initDataFromNet();
        return view;
    }

    /**
     * 获取路线站点列表
     */
    private void initDataFromNet() {
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url(Url.QUERY_ROUTE)
                .post(new FormBody.Builder().build())
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToast("网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 200 reply is parsed; any other code shows a generic server-error toast.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    final RouteModel routeModel = gson.fromJson(response.body().string(), RouteModel.class);
                    if (routeModel.getStatusCode() == 0) {
                        // Skips the update if the fragment was detached during the request.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    routeListAdapter.updateData(routeModel.getData());
                                }
                            });
                        }
                    } else if (routeModel.getStatusCode() == 10) {
                        SynUtils.outOfSession(getActivity());
                    } else {
                        showToast(routeModel.getMessage());
                    }
                } else {
                    showToast("服务器异常，请重试");
                }
            }
        });
    }

    /**
     * 上报到达站点，成功后刷新路线
     */
    @Override
    public void submitArriveStation(int id, int nextId) {
        // Both ids go into the form body as decimal strings; for example id 3 and nextId 4 become
        // id=3 and nextId=4.
        RequestBody requestBodyPost = new FormBody
                .Builder()
                .add("id", String.valueOf(id))
                .add("nextId", String.valueOf(nextId))
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url(Url.UPDATE_ROUTE)
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToast("网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    BaseModel result = gson.fromJson(response.body().string(), BaseModel.class);
                    if (result.getStatusCode() == 0) {
                        showToast("到站成功");
                        // Starts a new route query from this worker thread; that request is also
                        // asynchronous, so the list changes only when its reply arrives.
                        initDataFromNet();
                    } else if (result.getStatusCode() == 10) {
                        SynUtils.outOfSession(getActivity());
                    } else {
                        // Falls back to a fixed text when the server gives no message, so a null
                        // message still produces a readable toast.
                        showToast(result.getMessage() != null ? result.getMessage() : "到站失败");
                    }
                } else {
                    showToast("服务器异常，请重试");
                }
            }
        });
    }

    private void showToast(final String text) {
        // Captures the activity once, so the posted Runnable uses the same instance that was
        // checked, even if the fragment detaches before it runs.
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
