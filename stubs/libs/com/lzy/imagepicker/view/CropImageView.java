/*
 * Stand-in for the ImagePicker library's CropImageView: here only the holder of the crop
 * frame's Style, which ImagePicker keeps as set.
 */
package com.lzy.imagepicker.view;

import android.content.Context;
import android.widget.ImageView;

public class CropImageView extends ImageView {

    public enum Style {
        RECTANGLE
    }

    public CropImageView(Context context) {
        super(context);
    }
}
