/*
 * Collects a written reason and up to three photos for a failed delivery of the parcel whose
 * fastMailId comes in the launching intent, then posts them as one record. Picked photos are
 * appended to mImgUrls and uploaded one at a time. Each successful upload adds the returned
 * address to listImageUrl and starts the next, so listImageUrl is kept as the leading part of
 * mImgUrls in the same order. Deleting a tile removes the same index from both lists. Submit sends
 * the text, the fastMailId and whatever addresses have uploaded so far, and on success clears the
 * task back to CourierMainActivity.
 */
package com.mellevik.taoyilang.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.lzy.imagepicker.ui.ImageGridActivity;
import com.lzy.imagepicker.view.CropImageView;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.adapter.GridAdapter;
import com.mellevik.taoyilang.model.DeliveryFailSubimtModel;
import com.mellevik.taoyilang.model.ImageResponseModel;
import com.mellevik.taoyilang.url.Url;
import com.mellevik.taoyilang.util.PicassoImageLoader;
import com.mellevik.taoyilang.util.SynUtils;
import com.mellevik.taoyilang.view.MyGridView;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 派件明细具体内容转入派件失败
 */

public class DeliveryFailDetailActivity extends AutoLayoutActivity {
    private ImageView iv_back;
    private TextView tv_issue;
    private EditText et_express;
    private MyGridView gridView;
    private GridAdapter gridAdapter;
    private ImagePicker imagePicker;
    /**
     * Request code used to launch ImageGridActivity and matched again in onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 4;
    /**
     * Local file paths of every picked image, in grid order; this is the list handed to
     * gridAdapter.
     */
    private List<String> mImgUrls = new ArrayList<>();
    /**
     * Index i holds the server address for mImgUrls index i. Its size is both the count of
     * uploaded images and the index of the next path to upload.
     */
    private List<String> listImageUrl = new ArrayList<>();//存放成功图片返回的地址
    private SharedPreferences sp;
    /**
     * Content type put on every uploaded file part.
     */
    private static final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
    private SynUtils.DeletePicCallBack callBack;
    /**
     * Holds -1 when the intent has no fastMailId extra; it is sent to the server unchanged.
     */
    private int fastMailId;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_fail_detail);
        // Read later for userId, which goes into the upload prefix.
        sp = getSharedPreferences("loginUser", Context.MODE_PRIVATE);
        fastMailId = getIntent().getIntExtra("fastMailId", -1);
        // initView must run before setListener because the listeners attach to views it looks up.
        // initImagePicker only needs to run before any picker launch.
        initImagePicker();
        initView();
        setListener();

        //延迟弹出输入框（自动获取焦点）弹出键盘
        Timer timer = new Timer();
        // The Timer runs the task on its own thread, so the keyboard call is posted back to the UI
        // thread. The 998 ms delay shows the keyboard a moment after the screen opens.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager =
                                (InputMethodManager) et_express.getContext().
                                        getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(et_express, 0);
                    }
                });
            }
        }, 998);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only picker results are handled; other request codes are ignored.
        switch (requestCode) {
            case RESULT_LOAD_IMAGE:
                // A cancelled or otherwise ended picker leaves both lists untouched.
                if (resultCode == ImagePicker.RESULT_CODE_ITEMS) {
                    if (data != null) {
                        ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
                        for (int i = 0; i < images.size(); i++) {
                            // New paths go after the existing ones, so paths that are already
                            // uploaded keep their indexes.
                            mImgUrls.add(images.get(i).path);
                        }
                        // Starts uploading at the first path not yet uploaded. Example: two
                        // uploaded, one more picked gives mImgUrls size 3 and listImageUrl size 2,
                        // so index 2 is sent.
                        submitImages(mImgUrls.get(listImageUrl.size()));
                    }
                }
                break;
        }
    }

    /**
     * Settings go onto the instance from ImagePicker.getInstance(), so they apply to whichever
     * picker launch comes next.
     */
    private void initImagePicker() {
        imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new PicassoImageLoader());   //设置图片加载器
        imagePicker.setShowCamera(true);  //显示拍照按钮
        imagePicker.setCrop(false);        //允许裁剪（单选才有效）
        imagePicker.setSaveRectangle(false); //是否按矩形区域保存
        // Replaced by the click handler before each launch, so this value never limits this
        // screen's picks.
        imagePicker.setSelectLimit(9);    //选中数量限制
        imagePicker.setStyle(CropImageView.Style.RECTANGLE);  //裁剪框的形状
        imagePicker.setFocusWidth(800);   //裁剪框的宽度。单位像素（圆形自动取宽高最小值）
        imagePicker.setFocusHeight(800);  //裁剪框的高度。单位像素（圆形自动取宽高最小值）
        imagePicker.setOutPutX(1000);//保存文件的宽度。单位像素
        imagePicker.setOutPutY(1000);//保存文件的高度。单位像素
    }

    private void initView() {
        // Handed to GridAdapter, which calls it with a tile index when an image is removed.
        callBack = new SynUtils.DeletePicCallBack() {
            @Override
            public void deletePicAndRefresh(int position) {
                mImgUrls.remove(position);
                // An address exists at this index only if that image finished uploading. Example:
                // 3 picked and 1 uploaded, deleting position 2 shrinks only mImgUrls.
                if (position < listImageUrl.size()) {
                    listImageUrl.remove(position);
                }
                gridAdapter.updateData(mImgUrls);
            }
        };

        iv_back = findViewById(R.id.iv_back);
        tv_issue = findViewById(R.id.tv_issue);
        et_express = findViewById(R.id.et_express);
        et_express.setFocusable(true);
        et_express.setFocusableInTouchMode(true);
        et_express.requestFocus();

        gridView = findViewById(R.id.gridView);
        // The adapter starts with no data until updateData is called with mImgUrls.
        gridAdapter = new GridAdapter(getApplicationContext(), callBack);
        gridView.setAdapter(gridAdapter);
    }

    private void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //添加图片判断最多添加数量
                if (position == listImageUrl.size()) {
                    // Caps the total at three, matching the three image fields in issueFailDetail.
                    // Example: no uploads gives position 0 and limit 3; two uploads gives limit 1.
                    imagePicker.setSelectLimit(3 - position);
                    Intent intent = new Intent(DeliveryFailDetailActivity.this, ImageGridActivity.class);
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                }
            }
        });

        tv_issue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission needs only non-empty text. Photos are optional, and uploads still in
                // progress are not waited for.
                if (TextUtils.isEmpty(et_express.getText().toString()) && TextUtils.equals("", et_express.getText().toString())) {
                    Toast.makeText(DeliveryFailDetailActivity.this, "请输入内容，再提交", Toast.LENGTH_SHORT).show();
                } else {
                    issueFailDetail();
                }
            }
        });
    }

    /**
     * 提交图片
     */
    private void submitImages(String url) {
        //创建 okhttp 客户端对象
        OkHttpClient mOkHttpClient = new OkHttpClient();
        // Each call uploads one local file, given as url, and chains the next upload from its
        // success callback.
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        File file = new File(url);
        if (file != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MEDIA_TYPE_PNG, file);
            String filename = file.getName();
            // 参数分别为， 请求key ，文件名称 ， RequestBody
            builder.addFormDataPart("obj", filename, body);
        }
        // Built from the stored userId, which is -1 if absent. Example: userId 42 gives
        // "taoyilang42".
        builder.addFormDataPart("prefix", "taoyilang" + sp.getInt("userId", -1));
        MultipartBody requestBody = builder.build();
        Request request = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fileUpload/uploadObject")
                .post(requestBody)
                .build();
        // Callbacks run on an OkHttp worker thread, so list and view changes are posted with
        // runOnUiThread.
        mOkHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeliveryFailDetailActivity.this, "提交图片失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                // A statusCode of 0 means success and 10 means the session ended. Any other code
                // shows the server message.
                final ImageResponseModel imageResponseModel = gson.fromJson(response.body().string(), ImageResponseModel.class);
                if (imageResponseModel.getStatusCode() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The address is recorded only if the uploaded path is still the next
                            // expected one. This keeps a tile deleted during the upload from
                            // shifting an address onto the wrong image.
                            if (listImageUrl.size() < mImgUrls.size() && url.equals(mImgUrls.get(listImageUrl.size()))) {
                                listImageUrl.add(imageResponseModel.getData());
                            }
                            gridAdapter.updateData(mImgUrls);
                            // Continues the chain. Example: with 3 paths, uploads run for index 0,
                            // then 1, then 2, and stop when both sizes are 3.
                            if (listImageUrl.size() < mImgUrls.size()) {
                                submitImages(mImgUrls.get(listImageUrl.size()));
                            }
                        }
                    });
                } else if (imageResponseModel.getStatusCode() == 10) {
                    // Runs directly on the callback thread, without runOnUiThread.
                    SynUtils.outOfSession(DeliveryFailDetailActivity.this);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DeliveryFailDetailActivity.this, imageResponseModel.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * 派件失败提交明细
     */
    private void issueFailDetail() {
        // Builds the JSON body from a timestamp, the typed reason and fastMailId.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("createTime", SynUtils.getTimeStamp());
        jsonObject.addProperty("errorDes", et_express.getText().toString());
        jsonObject.addProperty("fastMailId", fastMailId);

        // Maps the upload count onto fixed field names. Example: 2 uploads fills imageUrl and
        // imageUrlSecond.
        switch (listImageUrl.size()) {
            case 1:
                jsonObject.addProperty("imageUrl", listImageUrl.get(0));//地址
                break;
            case 2:
                jsonObject.addProperty("imageUrl", listImageUrl.get(0));//地址
                jsonObject.addProperty("imageUrlSecond", listImageUrl.get(1));//地址
                break;
            case 3:
                jsonObject.addProperty("imageUrl", listImageUrl.get(0));//地址
                jsonObject.addProperty("imageUrlSecond", listImageUrl.get(1));//地址
                jsonObject.addProperty("imageUrlThird", listImageUrl.get(2));//地址
                break;
            // With zero uploads, no image fields are sent.
            default:
                break;
        }

        String jsonstr = jsonObject.toString();
        OkHttpClient client = new OkHttpClient();
        // Url.JSON gives the media type for the JSON body.
        RequestBody requestBodyPost = RequestBody.create(Url.JSON, jsonstr);
        Request requestPost = new Request.Builder()
                .header("Cookie", SynUtils.getLoginUserCookie(this))
                .url("https://app.courier.example/fastMail/saveSendFailInfo")
                .post(requestBodyPost)
                .build();
        client.newCall(requestPost).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(DeliveryFailDetailActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Gson gson = new Gson();
                final DeliveryFailSubimtModel deliveryFailSubimtModel = gson.fromJson(response.body().string(), DeliveryFailSubimtModel.class);
                if (deliveryFailSubimtModel.getStatusCode() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DeliveryFailDetailActivity.this, "提交成功", Toast.LENGTH_SHORT).show();
                            // Starts CourierMainActivity in a cleared task, so no earlier screens
                            // remain behind it.
                            startActivity(new Intent(DeliveryFailDetailActivity.this, CourierMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            finish();
                        }
                    });
                } else if (deliveryFailSubimtModel.getStatusCode() == 10) {
                    SynUtils.outOfSession(DeliveryFailDetailActivity.this);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(DeliveryFailDetailActivity.this, deliveryFailSubimtModel.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        });
    }
}
