/*
 * Shows a paged list of packages for one of two directions, held in type as 1 or 2, and lets the
 * user change direction with two tabs, a barcode scan screen or a typed code. onCreateView finds
 * the views first, because initTab and setListener use them, and only then starts the first fetch.
 * initDataFromNet posts type, startNumber and limits and appends the result to packageList, which
 * is the same list object the adapter shows. refreshData resets the offset and clears that list
 * before fetching again. OkHttp callbacks change startNumber on their own thread but touch views
 * only inside runOnUiThread, and only while getActivity() is not null.
 */
package com.mellevik.taoyilang.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.activity.PackageDetailActivity;
import com.mellevik.taoyilang.activity.PackageScanActivity;
import com.mellevik.taoyilang.adapter.PackageListAdapter;
import com.mellevik.taoyilang.model.PackageInfoListModel;
import com.mellevik.taoyilang.model.SubmitPackageCodeRe;
import com.mellevik.taoyilang.util.Constant;
import com.mellevik.taoyilang.util.SynUtils;
import com.zhy.autolayout.utils.AutoUtils;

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
 * Tab 包裹页
 */

public class PackageFragment extends Fragment {

    /**
     * Root view inflated in onCreateView; initView reads every child view from it, and the footer
     * views from footView.
     */
    private View view;
    private ImageView iv_titleLift;
    private ImageView iv_titleRight;
    private RelativeLayout rl_empty;
    private ImageView iv_empty_scan;
    private TextView tv_empty_scan;
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Backing list handed to PackageListAdapter in initView; it is only cleared or appended in
     * place, never replaced, so the adapter and the item click handler keep seeing the same rows.
     */
    private List<PackageInfoListModel.DataBean.ResultBean> packageList = new ArrayList<>();
    private PackageListAdapter packageListAdapter;
    private LinearLayout ll_select;
    private RelativeLayout rl_deliver;
    private TextView tv_deliver;
    private View line_deliver;
    private RelativeLayout rl_receive;
    private TextView tv_receive;
    private View line_receive;
    private int type = 1;//1下行2.上行
    /**
     * Offset of the next page to request; it starts at 0, is reset by refreshData and grows by
     * limits after each non-empty page.
     */
    private int startNumber = 0;
    /**
     * Page size sent with every request and added to startNumber after each page, so pages start
     * at offsets 0, 20, 40 and so on.
     */
    private int limits = 20;
    /**
     * Error-page footer added to the list; ll_error, iv_error and tv_error live inside it and are
     * shown only when the first page comes back empty.
     */
    private View footView;
    private LinearLayout ll_error;
    private ImageView iv_error;
    private TextView tv_error;

    /**
     * Calls initView before initTab and setListener because both use the view fields it fills;
     * initDataFromNet runs last so the first fetch uses type 1 and offset 0.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_package, container, false);
        initView();
        initTab();
        setListener();
        initDataFromNet();
        return view;
    }

    /**
     * 扫描码成功之后的跳转回调
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only an OK result for Constant.SCAN_CODE_TYPE_RESULT with data present. The
        // "message" extra picks the tab: exactly "下行" selects type 1, and any other value,
        // including a missing extra, selects type 2. Either way the list reloads from offset 0
        // through refreshData.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == Constant.SCAN_CODE_TYPE_RESULT && data != null) {
            if ("下行".equals(data.getStringExtra("message"))) {
                type = 1;
                line_deliver.setVisibility(View.VISIBLE);
                tv_deliver.setTextColor(getResources().getColor(R.color.appColor));
                line_receive.setVisibility(View.GONE);
                tv_receive.setTextColor(getResources().getColor(R.color.normalGray));
                refreshData();
            } else {
                type = 2;
                line_deliver.setVisibility(View.GONE);
                tv_deliver.setTextColor(getResources().getColor(R.color.normalGray));
                line_receive.setVisibility(View.VISIBLE);
                tv_receive.setTextColor(getResources().getColor(R.color.appColor));
                refreshData();
            }
        }
    }
    /**
     * Sets the starting tab to type 1 and styles it as selected, with its underline shown and the
     * app colour, while the other tab is greyed out. It must run after initView, since it writes
     * to line and text views that initView finds.
     */
    private void initTab() {
        type = 1;
        line_deliver.setVisibility(View.VISIBLE);
        tv_deliver.setTextColor(getResources().getColor(R.color.appColor));
        line_receive.setVisibility(View.GONE);
        tv_receive.setTextColor(getResources().getColor(R.color.normalGray));
    }

    /**
     * 获取包裹列表
     */
    private void initDataFromNet() {
        // Captures the direction at send time so onResponse can tell whether the user switched
        // tabs while this request was in flight.
        final int requestType = type;
        RequestBody requestBodyPost = new FormBody
                .Builder()
                .add("type", String.valueOf(type))
                .add("startNumber", String.valueOf(startNumber))
                .add("limits", String.valueOf(limits))
                .build();
        OkHttpClient client = new OkHttpClient();
        // Sends the login cookie from SynUtils with the form body as a POST; the callback runs on
        // an OkHttp worker thread, not the UI thread.
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url("https://app.example/package/selectTodayPackage")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the offset is left unchanged, so the next pull-up asks for
                // the same page again; the toast and refresh stop only run while the fragment is
                // attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                            if (pullToRefreshListView.isRefreshing()) {
                                pullToRefreshListView.onRefreshComplete();
                            }
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A reply for a direction that is no longer selected is closed unread, so its rows
                // never reach packageList. Without this, a slow type-1 reply could append onto a
                // list already reset for type 2.
                if (requestType != type) {
                    //切换了上下行，丢弃另一方向的旧数据
                    response.close();
                } else if (response.code() == HttpURLConnection.HTTP_OK) {
                    // The body is read once with string() and parsed in full; statusCode 0 means
                    // success, 10 goes to SynUtils.outOfSession, and any other value shows the
                    // server's message.
                    Gson gson = new Gson();
                    PackageInfoListModel packageInfoListModel = gson.fromJson(response.body().string(), PackageInfoListModel.class);
                    if (packageInfoListModel.getStatusCode() == 0) {
                        if (packageInfoListModel.getData().getResult().size() > 0) {
                            // The offset is advanced here, on the callback thread, by the full
                            // page size whatever the item count. A reply of 7 rows at offset 0
                            // still moves startNumber to 20.
                            startNumber = startNumber + limits;
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_error.setVisibility(View.GONE);
                                        iv_error.setVisibility(View.GONE);
                                        tv_error.setVisibility(View.GONE);
                                    }
                                });
                            }
                            // Appends the page to the shared list and refreshes the adapter on the
                            // UI thread, then ends the pull indicator if one is showing.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        packageList.addAll(packageInfoListModel.getData().getResult());
                                        packageListAdapter.updateData(packageList, type);
                                        if (pullToRefreshListView.isRefreshing()) {
                                            pullToRefreshListView.onRefreshComplete();
                                        }
                                    }
                                });
                            }
                        } else {
                            // An empty page means something different by offset. At offset 0 there
                            // is nothing for this direction, so the footer error page is shown. At
                            // any later offset the list is already filled, so only a "no more"
                            // toast appears.
                            if (startNumber == 0) {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ll_error.setVisibility(View.VISIBLE);
                                            iv_error.setVisibility(View.VISIBLE);
                                            tv_error.setVisibility(View.VISIBLE);
                                            iv_error.setImageResource(R.mipmap.bag_image);
                                            tv_error.setText("没有查询到相关包裹");
                                            if (pullToRefreshListView.isRefreshing()) {
                                                pullToRefreshListView.onRefreshComplete();
                                            }
                                        }
                                    });
                                }
                            } else {
                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getActivity(), "没有更多了", Toast.LENGTH_SHORT).show();
                                            if (pullToRefreshListView.isRefreshing()) {
                                                pullToRefreshListView.onRefreshComplete();
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // Runs for every statusCode-0 reply, empty or not, and is queued after the
                        // posts above, so the adapter always ends up showing the current list for
                        // the current type.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    packageListAdapter.updateData(packageList, type);
                                }
                            });
                        }
                    } else if (packageInfoListModel.getStatusCode() == 10) {
                        // The statusCode-10 case is handed straight to SynUtils.outOfSession from
                        // the callback thread; it posts nothing to the UI thread and does not end
                        // the refresh indicator.
                        SynUtils.outOfSession(getActivity());
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), packageInfoListModel.getMessage(), Toast.LENGTH_SHORT).show();
                                if (pullToRefreshListView.isRefreshing()) {
                                    pullToRefreshListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                } else {
                    // A non-200 reply is closed without reading the body; the user sees the
                    // generic server-error toast and the pull indicator is stopped.
                    response.close();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                                if (pullToRefreshListView.isRefreshing()) {
                                    pullToRefreshListView.onRefreshComplete();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Wires every control. The three scan entry points all open PackageScanActivity with the same
     * request code, whose result arrives in onActivityResult. The left title icon opens the manual
     * code dialog instead.
     */
    private void setListener() {
        iv_titleRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), PackageScanActivity.class), Constant.SCAN_CODE_TYPE_RESULT);
            }
        });
        iv_titleLift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInputDialog();
            }
        });
        iv_empty_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), PackageScanActivity.class), Constant.SCAN_CODE_TYPE_RESULT);
            }
        });
        tv_empty_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), PackageScanActivity.class), Constant.SCAN_CODE_TYPE_RESULT);
            }
        });
        // Acts only when the other tab is active, so tapping the tab that is already selected does
        // not start a reload.
        rl_deliver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 2) {
                    line_deliver.setVisibility(View.VISIBLE);
                    tv_deliver.setTextColor(getResources().getColor(R.color.appColor));
                    line_receive.setVisibility(View.GONE);
                    tv_receive.setTextColor(getResources().getColor(R.color.normalGray));
                    type = 1;
                    refreshData();
                }
            }
        });
        rl_receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (type == 1) {
                    line_deliver.setVisibility(View.GONE);
                    tv_deliver.setTextColor(getResources().getColor(R.color.normalGray));
                    line_receive.setVisibility(View.VISIBLE);
                    tv_receive.setTextColor(getResources().getColor(R.color.appColor));
                    type = 2;
                    refreshData();
                }
            }
        });
        // Pulling down starts over from offset 0 through refreshData; pulling up calls
        // initDataFromNet directly, so it fetches the page at the current startNumber and appends
        // it.
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshData();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                initDataFromNet();
            }
        });
        // The clicked position counts the list's leading non-data row, so one is subtracted:
        // position 1 opens packageList[0]. The current type goes along so the detail screen knows
        // the direction.
        pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), PackageDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("type", type);
                bundle.putSerializable("packageInfo", packageList.get(position - 1));
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * 从第一页重新加载列表
     */
    private void refreshData() {
        // Clears the list in place and refreshes the adapter before fetching, so old rows vanish
        // at once instead of staying until the reply arrives.
        startNumber = 0;
        packageList.clear();
        packageListAdapter.updateData(packageList, type);
        initDataFromNet();
    }

    /**
     * Finds every child view and sets up the pull list; setAdapter must come before the first
     * fetch, because the fetch callbacks call packageListAdapter.updateData.
     */
    private void initView() {
        iv_titleLift = view.findViewById(R.id.iv_titleLift);
        iv_titleRight = view.findViewById(R.id.iv_titleRight);
        rl_empty = view.findViewById(R.id.rl_empty);
        iv_empty_scan = view.findViewById(R.id.iv_empty_scan);
        tv_empty_scan = view.findViewById(R.id.tv_empty_scan);
        pullToRefreshListView = view.findViewById(R.id.pullToRefreshListView);
        // Mode.BOTH turns on both pull-down refresh and pull-up loading, which map to the two
        // callbacks in setListener.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        // The (true, false) proxy edits only the top loading layout, and the (false, true) proxy
        // below edits only the bottom one, so each pull direction has its own labels.
        ILoadingLayout startLabels = pullToRefreshListView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉刷新");
        startLabels.setRefreshingLabel("正在刷新...");
        startLabels.setReleaseLabel("放开刷新");
        ILoadingLayout endLabels = pullToRefreshListView.getLoadingLayoutProxy(false, true);
        endLabels.setPullLabel("加载更多");
        endLabels.setRefreshingLabel("正在载入...");
        endLabels.setReleaseLabel("放开加载更多");
        packageListAdapter = new PackageListAdapter(getActivity(), packageList);
        pullToRefreshListView.setAdapter(packageListAdapter);
        ll_select = view.findViewById(R.id.ll_select);
        rl_deliver = view.findViewById(R.id.rl_deliver);
        tv_deliver = view.findViewById(R.id.tv_deliver);
        line_deliver = view.findViewById(R.id.line_deliver);
        rl_receive = view.findViewById(R.id.rl_receive);
        tv_receive = view.findViewById(R.id.tv_receive);
        line_receive = view.findViewById(R.id.line_receive);
        // Inflated with no parent and added as a non-selectable footer, so taps on the error page
        // do not reach the item click handler.
        footView = LayoutInflater.from(getActivity()).inflate(R.layout.error_page, null);
        pullToRefreshListView.getRefreshableView().addFooterView(footView, null, false);
        ll_error = footView.findViewById(R.id.ll_error);
        iv_error = footView.findViewById(R.id.iv_error);
        tv_error = footView.findViewById(R.id.tv_error);
    }

    private void showInputDialog() {
        // Shows the dialog before setting its window content. The dialog installs its own layout
        // when first shown, so content set earlier would be replaced, and the findViewById calls
        // below would not find the custom views.
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setContentView(R.layout.dialog_input_code);
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        // Sizes the window from fixed design values multiplied by AutoUtils.getPercentHeight1px(),
        // so the dialog scales with the screen height.
        lp.width = (int) (500 * AutoUtils.getPercentHeight1px());
        lp.height = (int) (310 * AutoUtils.getPercentHeight1px());
        alertDialog.getWindow().setAttributes(lp);
        // AlertDialog sets FLAG_ALT_FOCUSABLE_IM when its own content has no text field; clearing
        // it lets the soft keyboard open for et_code.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final EditText et_code = alertDialog.findViewById(R.id.et_code);
        TextView tv_cancel = alertDialog.findViewById(R.id.tv_cancel);
        TextView tv_confirm = alertDialog.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.cancel();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input is not sent, but the dialog closes either way.
                if (et_code.length() > 0) {
                    submitCode(et_code.getText().toString());
                }
                alertDialog.cancel();
            }
        });
    }

    /**
     * Posts the typed text as the "codes" form field with the login cookie. On success the reply's
     * message picks the tab, using the same rule as onActivityResult: exactly "下行" selects type 1,
     * and anything else selects type 2.
     */
    private void submitCode(String codeStr) {
        RequestBody requestBodyPost = new FormBody
                .Builder()
                .add("codes", codeStr)
                .build();
        OkHttpClient client = new OkHttpClient();
        Request requestPost = new Request
                .Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(getActivity()))
                .url("https://app.example/package/sendAndReceivePackage")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Failure only shows a toast; the tab, offset and list stay as they were.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    Gson gson = new Gson();
                    // The parsed reply is final because the UI-thread runnables below read its
                    // statusCode and message after this method returns.
                    final SubmitPackageCodeRe submitPackageCodeRe = gson.fromJson(response.body().string(), SubmitPackageCodeRe.class);
                    if (submitPackageCodeRe.getStatusCode() == 0) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getActivity(), "提交成功", Toast.LENGTH_SHORT).show();
                                    // Switches the tab styling and type on the UI thread and
                                    // reloads through refreshData, which also resets the offset
                                    // and clears the list.
                                    if ("下行".equals(submitPackageCodeRe.getMessage())) {
                                        type = 1;
                                        line_deliver.setVisibility(View.VISIBLE);
                                        tv_deliver.setTextColor(getResources().getColor(R.color.appColor));
                                        line_receive.setVisibility(View.GONE);
                                        tv_receive.setTextColor(getResources().getColor(R.color.normalGray));
                                        refreshData();
                                    } else {
                                        type = 2;
                                        line_deliver.setVisibility(View.GONE);
                                        tv_deliver.setTextColor(getResources().getColor(R.color.normalGray));
                                        line_receive.setVisibility(View.VISIBLE);
                                        tv_receive.setTextColor(getResources().getColor(R.color.appColor));
                                        refreshData();
                                    }
                                }
                            });
                        }
                    } else if (submitPackageCodeRe.getStatusCode() == 10) {
                        // As in the list fetch, statusCode 10 is handed to SynUtils.outOfSession
                        // from the callback thread without posting to the UI thread.
                        SynUtils.outOfSession(getActivity());
                    } else if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), submitPackageCodeRe.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } else {
                    // A non-200 reply is closed without reading the body and reported with the
                    // generic server-error toast.
                    response.close();
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "服务器异常，请重试", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        });
    }
}
