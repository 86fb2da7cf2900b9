/*
 * Wraps View.postOnAnimation, an API 16 method, so the runnable runs on the next animation frame.
 */
package com.mellevik.taoyilang.bigImage;

import android.annotation.TargetApi;
import android.view.View;

/**
 * SDK16的一些方法
 */
@TargetApi(16)
class SDK16 {
    public static void postOnAnimation(View sourceImg, Runnable r) {
        sourceImg.postOnAnimation(r);
    }


}
