/*
 * Draws its drawable through a matrix built from three values. baseScale fits the whole image in
 * the content area, scale is the user zoom from 1 to 4 on top of it, and transX/transY give the
 * image's top-left corner in content coordinates. Pinch, drag, double tap and the zoom animation
 * all change only these values, then run checkBounds and applyMatrix, which centre or clamp the
 * image and push the matrix. A new drawable, resource or size resets everything through fitImage.
 */
package com.mellevik.taoyilang.bigImage;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;

/**
 * 大图查看：整张图片居中显示，双指缩放、放大后拖动，双击放大到2倍（以点击处为中心）或还原
 */
public class EasePhotoView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;
    private static final int ZOOM_DURATION = 200;

    private Matrix drawMatrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Interpolator interpolator;
    //完整显示图片时的缩放比例
    private float baseScale = 1f;
    //在baseScale上的缩放倍数（1到4）
    private float scale = 1f;
    //图片左上角在视图内容区中的位置
    private float transX;
    private float transY;
    private AnimatedZoomRunnable zoomRunnable;
    //父类构造方法中会调用setImageDrawable，此时本类的字段尚未初始化
    private boolean ready;

    public EasePhotoView(Context context) {
        this(context, null);
    }

    public EasePhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        drawMatrix = new Matrix();
        interpolator = new AccelerateDecelerateInterpolator();
        // The MATRIX scale type is required for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // A NaN or infinite factor is ignored so that it cannot corrupt scale and the
                // translation.
                if (Float.isNaN(factor) || Float.isInfinite(factor)) {
                    return false;
                }
                cancelZoomAnimation();
                // The focus is shifted by the padding because transX/transY are measured inside
                // the padded content area.
                zoomBy(factor, detector.getFocusX() - getPaddingLeft(), detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Dragging applies only when zoomed in and no pinch is running; at scale 1 the
                // image always fits and is centred anyway.
                if (scaleDetector.isInProgress() || scale <= MIN_SCALE) {
                    return false;
                }
                cancelZoomAnimation();
                // distanceX/Y are the previous position minus the current one, so subtracting them
                // moves the image with the finger.
                transX -= distanceX;
                transY -= distanceY;
                checkBounds();
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX() - getPaddingLeft();
                float y = e.getY() - getPaddingTop();
                // The small margin treats floating-point values just under 2 as 2. Scale 1.5 zooms
                // to 2, while scale 2 or 3 zooms back to 1.
                if (scale < DOUBLE_TAP_SCALE - 0.01f) {
                    animateZoomTo(DOUBLE_TAP_SCALE, x, y);
                } else {
                    animateZoomTo(MIN_SCALE, x, y);
                }
                return true;
            }
        });
        ready = true;
        // fitImage was skipped during the superclass constructor, so it runs here once the fields
        // exist.
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Once zoomed in, the parent is asked not to intercept, so drags pan the image instead of
        // scrolling the parent.
        if (scale > MIN_SCALE && getParent() != null) {
            //放大后由本视图处理拖动
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returning true even when no gesture matched keeps the rest of the touch stream coming to
        // this view.
        return true;
    }

    private int getContentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private int getContentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /**
     * 还原：整张图片居中显示
     */
    private void fitImage() {
        if (!ready) {
            return;
        }
        cancelZoomAnimation();
        scale = MIN_SCALE;
        Drawable drawable = getDrawable();
        int viewWidth = getContentWidth();
        int viewHeight = getContentHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            baseScale = 1f;
            transX = 0;
            transY = 0;
            applyMatrix();
            return;
        }
        // The smaller ratio makes both sides fit. A 2000x1000 image in a 1080x1920 area gives
        // 0.54, a 1080x540 picture that checkBounds centres at transY 690.
        baseScale = Math.min(viewWidth / (float) drawable.getIntrinsicWidth(),
                viewHeight / (float) drawable.getIntrinsicHeight());
        checkBounds();
        applyMatrix();
    }

    /**
     * 以(focusX, focusY)为中心缩放，倍数限制在MIN_SCALE到MAX_SCALE之间
     */
    private void zoomBy(float factor, float focusX, float focusY) {
        zoomTo(scale * factor, focusX, focusY);
    }

    /**
     * 以(focusX, focusY)为中心缩放到targetScale倍，倍数限制在MIN_SCALE到MAX_SCALE之间
     */
    private void zoomTo(float targetScale, float focusX, float focusY) {
        float newScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, targetScale));
        // actual is the ratio after clamping, so a pinch past 4 only zooms to 4.
        float actual = newScale / scale;
        // Keeps the image point under the focus still. Zooming from 1 to 2 at focus 100 with
        // transX 0 gives transX -100: the point that was 100 pixels in is now 200 pixels in and
        // still at 100.
        transX = focusX - (focusX - transX) * actual;
        transY = focusY - (focusY - transY) * actual;
        scale = newScale;
        checkBounds();
        applyMatrix();
    }

    /**
     * 图片小于视图时居中，大于视图时不留空白
     */
    private void checkBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        float width = drawable.getIntrinsicWidth() * baseScale * scale;
        float height = drawable.getIntrinsicHeight() * baseScale * scale;
        int viewWidth = getContentWidth();
        int viewHeight = getContentHeight();
        // A dimension no larger than the view is centred. A larger one is clamped to the range
        // from viewSize minus size up to 0, so no empty band appears at either edge.
        if (width <= viewWidth) {
            transX = (viewWidth - width) / 2f;
        } else {
            transX = Math.max(viewWidth - width, Math.min(0, transX));
        }
        if (height <= viewHeight) {
            transY = (viewHeight - height) / 2f;
        } else {
            transY = Math.max(viewHeight - height, Math.min(0, transY));
        }
    }

    private void applyMatrix() {
        drawMatrix.reset();
        // Scaling comes before translation, so transX/transY are in view pixels and are not
        // scaled.
        drawMatrix.postScale(baseScale * scale, baseScale * scale);
        drawMatrix.postTranslate(transX, transY);
        setImageMatrix(drawMatrix);
    }

    private void animateZoomTo(float targetScale, float focusX, float focusY) {
        // Any running animation is cancelled so that only one drives zoomTo at a time.
        cancelZoomAnimation();
        zoomRunnable = new AnimatedZoomRunnable(scale, targetScale, focusX, focusY);
        SDK16.postOnAnimation(this, zoomRunnable);
    }

    private void cancelZoomAnimation() {
        if (zoomRunnable != null) {
            // The flag is needed because the runnable may already be posted; run checks it and
            // stops without posting itself again.
            zoomRunnable.cancelled = true;
            zoomRunnable = null;
        }
    }

    /**
     * 双击缩放动画，每帧缩放一次
     */
    private class AnimatedZoomRunnable implements Runnable {
        private final float fromScale;
        private final float toScale;
        private final float focusX;
        private final float focusY;
        private final long startTime;
        boolean cancelled;

        AnimatedZoomRunnable(float fromScale, float toScale, float focusX, float focusY) {
            this.fromScale = fromScale;
            this.toScale = toScale;
            this.focusX = focusX;
            this.focusY = focusY;
            this.startTime = SystemClock.uptimeMillis();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            // t runs from 0 to 1 over ZOOM_DURATION ms, and each frame zooms to the interpolated
            // scale around the fixed focus.
            float t = Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) ZOOM_DURATION);
            float target = fromScale + (toScale - fromScale) * interpolator.getInterpolation(t);
            // The last frame uses toScale exactly, so rounding in the interpolator cannot leave
            // the scale slightly off.
            zoomTo(t < 1f ? target : toScale, focusX, focusY);
            if (t < 1f) {
                SDK16.postOnAnimation(EasePhotoView.this, this);
            } else if (zoomRunnable == this) {
                zoomRunnable = null;
            }
        }
    }
}
