/*
 * Shows one image full screen: the caller's "imgUrl" extra is appended to a fixed host prefix and
 * Glide loads the result into the EasePhotoView.
 */
package com.mellevik.taoyilang.activity;

import android.os.Bundle;

import com.bumptech.glide.Glide;
import com.mellevik.taoyilang.R;
import com.mellevik.taoyilang.bigImage.EasePhotoView;
import com.zhy.autolayout.AutoLayoutActivity;

/**大图显示
 */

public class BigImageActivity extends AutoLayoutActivity {
    private String imgUrl;
    private EasePhotoView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_big_image);
        // A missing extra leaves imgUrl null, and it is still concatenated into the address.
        imgUrl = getIntent().getStringExtra("imgUrl");
        initView();
    }

    private void initView() {
        photoView = findViewById(R.id.photoView);
        Glide.with(this).load("http://images.example" + imgUrl).into(photoView);
    }
}
