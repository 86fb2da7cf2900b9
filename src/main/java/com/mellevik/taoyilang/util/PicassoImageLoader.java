/*
 * Image picker loader that shows a local file path in an ImageView with Picasso, resizing and
 * center-cropping only when the picker supplies a positive width and height.
 */
package com.mellevik.taoyilang.util;

import android.app.Activity;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * 图片选择器的图片加载器：用Picasso加载本地图片
 */
public class PicassoImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        if (width > 0 && height > 0) {
            // For example, 200 by 200 decodes the file scaled and cropped to fill that box.
            Picasso.with(activity)
                    .load(new File(path))
                    .resize(width, height)
                    .centerCrop()
                    .into(imageView);
        } else {
            //尺寸未知时按原图加载，Picasso的centerCrop需要宽高都大于0
            Picasso.with(activity)
                    .load(new File(path))
                    .into(imageView);
        }
    }
}
