/*
 * Stand-in for the AutoLayout library's AutoUtils: scales pixel sizes given for a 720x1280 px
 * design to the screen the app runs on.
 */
package com.zhy.autolayout.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public class AutoUtils {

    private static final float DESIGN_WIDTH = 720f;
    private static final float DESIGN_HEIGHT = 1280f;

    /** Views already scaled (weak keys, so recycled rows are not scaled twice and nothing leaks). */
    private static final Set<View> scaledViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    /**
     * Scales the view and its children: layout width/height (when > 0), margins, paddings and
     * TextView text sizes, from the design size to the screen. Each view is scaled only once.
     */
    public static void autoSize(View view) {
        if (view == null) {
            return;
        }
        DisplayMetrics dm = view.getContext().getResources().getDisplayMetrics();
        float widthFactor = dm.widthPixels / DESIGN_WIDTH;
        float heightFactor = dm.heightPixels / DESIGN_HEIGHT;
        scale(view, widthFactor, heightFactor);
    }

    /** The height factor: screen height in px / design height (1280 px). */
    public static float getPercentHeight1px() {
        return Resources.getSystem().getDisplayMetrics().heightPixels / DESIGN_HEIGHT;
    }

    private static void scale(View view, float wf, float hf) {
        if (!scaledViews.contains(view)) {
            scaledViews.add(view);
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp != null) {
                if (lp.width > 0) {
                    lp.width = Math.max(1, Math.round(lp.width * wf));
                }
                if (lp.height > 0) {
                    lp.height = Math.max(1, Math.round(lp.height * hf));
                }
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
                    mlp.leftMargin = Math.round(mlp.leftMargin * wf);
                    mlp.rightMargin = Math.round(mlp.rightMargin * wf);
                    mlp.topMargin = Math.round(mlp.topMargin * hf);
                    mlp.bottomMargin = Math.round(mlp.bottomMargin * hf);
                }
                view.setLayoutParams(lp);
            }
            view.setPadding(Math.round(view.getPaddingLeft() * wf), Math.round(view.getPaddingTop() * hf),
                    Math.round(view.getPaddingRight() * wf), Math.round(view.getPaddingBottom() * hf));
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * Math.min(wf, hf));
            }
        }
        // An AdapterView's rows belong to its adapter, which scales them itself.
        if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scale(group.getChildAt(i), wf, hf);
            }
        }
    }
}
