/*
 * Shared base for the list tabs: every onResume posts the subclass's type to Url.QUERY_EXPRESS
 * with the saved login cookie. Gson parses the reply into the subclass's model class. On status 0,
 * expressList is replaced on the UI thread and onExpressListLoaded is called. Status 10 hands over
 * to SynUtils.outOfSession, while any other status, a non-200 code or a network failure only shows
 * a toast. Subclasses must build their adapter around expressList before the first reply arrives,
 * because this list is never reassigned.
 */
package com.mellevik.taoyilang.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.google.gson.Gson;
import com.mellevik.taoyilang.model.ExpressListResult;
import com.mellevik.taoyilang.url.Url;
import com.mellevik.taoyilang.util.SynUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 派件、收件 Tab 共用：每次 onResume 按 type 查询当天快件，放进 expressList 后交给子类刷新列表
 */
public abstract class ExpressListFragment<T> extends Fragment {

    /**
     * One list instance for the fragment's whole life; adapters can hold this reference, so it is
     * cleared and refilled, never replaced.
     */
    protected final List<T> expressList = new ArrayList<>();
    private final String type;
    /**
     * Concrete Gson target; T is erased at runtime, so the subclass passes the class whose
     * getResultList supplies typed items.
     */
    private final Class<? extends ExpressListResult<T>> modelClass;

    protected ExpressListFragment(String type, Class<? extends ExpressListResult<T>> modelClass) {
        this.type = type;
        this.modelClass = modelClass;
    }

    /**
     * expressList 已更新（UI 线程）
     */
    protected abstract void onExpressListLoaded();

    @Override
    public void onResume() {
        super.onResume();
        // Reloads every time the tab becomes visible again, so coming back from a detail or scan
        // screen shows fresh data.
        initDataFromNet();
    }

    private void initDataFromNet() {
        RequestBody requestBodyPost = new FormBody
                .Builder()
                .add("type", type)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url(Url.QUERY_EXPRESS)
                .post(requestBodyPost)
                .build();
        // enqueue runs both callbacks on an OkHttp worker thread, which is why every UI touch
        // below goes through runOnUiThread.
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                showToast("网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != HttpURLConnection.HTTP_OK) {
                    showToast("服务器异常，请重试");
                    return;
                }
                final ExpressListResult<T> model = new Gson().fromJson(response.body().string(), modelClass);
                if (model.getStatusCode() == 0) {
                    // The fragment may have been detached while the request was in flight;
                    // getActivity() is then null and the result is dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing and refilling happen on the UI thread, so the adapter
                                // never sees the list change off the main thread; a null result
                                // list leaves it empty.
                                expressList.clear();
                                if (model.getResultList() != null) {
                                    expressList.addAll(model.getResultList());
                                }
                                onExpressListLoaded();
                            }
                        });
                    }
                } else if (model.getStatusCode() == 10) {
                    SynUtils.outOfSession(getActivity());
                } else {
                    showToast(model.getMessage());
                }
            }
        });
    }

    /**
     * Posts a short toast to the UI thread, and does nothing once the fragment has lost its
     * activity.
     */
    private void showToast(final String text) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
