/*
 * Draws a scan box sized from the view: a translucent mask everywhere outside a centred frame, a
 * thin border on the frame and thick corner marks. The frame is recomputed in onSizeChanged and
 * whenever setIsBarcode switches its shape. onDraw paints only once the frame has a size.
 */
package com.mellevik.scanlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

/**
 * 扫描框：框外半透明遮罩，框线和四个角。二维码为正方形，条形码为扁长方形。
 */
public class ScanBoxView extends View {

    private static final int MASK_COLOR = 0x60000000;
    private static final int BORDER_COLOR = 0xFFFFFFFF;
    private static final int CORNER_COLOR = 0xFF19B955;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFrameRect = new Rect();
    private final float mDensity;
    private boolean mIsBarcode = false;

    public ScanBoxView(Context context) {
        super(context);
        mDensity = context.getResources().getDisplayMetrics().density;
    }

    /**
     * true：条形码扫描框，false：二维码扫描框
     */
    public void setIsBarcode(boolean isBarcode) {
        mIsBarcode = isBarcode;
        // Before layout the width and height are 0, which gives an empty frame that onDraw skips
        // until onSizeChanged recomputes it.
        calFrameRect(getWidth(), getHeight());
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calFrameRect(w, h);
    }

    private void calFrameRect(int width, int height) {
        // The frame side is 70% of the shorter view side, centred, and a barcode frame has half
        // that height. Example: a 1080x1920 view gives a 756x756 frame at (162, 582), or 756x378
        // at (162, 771) for a barcode.
        int frameWidth = (int) (Math.min(width, height) * 0.7f);
        int frameHeight = mIsBarcode ? frameWidth / 2 : frameWidth;
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        mFrameRect.set(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrameRect.isEmpty()) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        //遮罩
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(MASK_COLOR);
        // Four mask bands are drawn: a full-width band above the frame, left and right strips at
        // frame height, and a full-width band below. The frame itself stays unmasked.
        canvas.drawRect(0, 0, width, mFrameRect.top, mPaint);
        canvas.drawRect(0, mFrameRect.top, mFrameRect.left, mFrameRect.bottom, mPaint);
        canvas.drawRect(mFrameRect.right, mFrameRect.top, width, mFrameRect.bottom, mPaint);
        canvas.drawRect(0, mFrameRect.bottom, width, height, mPaint);
        //框线
        mPaint.setStyle(Paint.Style.STROKE);
        // The border stroke is 1 dp wide.
        mPaint.setStrokeWidth(mDensity);
        mPaint.setColor(BORDER_COLOR);
        canvas.drawRect(mFrameRect, mPaint);
        //四个角
        float cornerLength = 20 * mDensity;
        float cornerWidth = 3 * mDensity;
        float half = cornerWidth / 2;
        mPaint.setStrokeWidth(cornerWidth);
        mPaint.setColor(CORNER_COLOR);
        // Corner lines are 20 dp long and 3 dp thick, inset by half their thickness so each stroke
        // lies inside the frame edge. Each line also starts half a thickness further out, so the
        // horizontal and vertical strokes meet in a filled square corner.
        float l = mFrameRect.left + half;
        float t = mFrameRect.top + half;
        float r = mFrameRect.right - half;
        float b = mFrameRect.bottom - half;
        canvas.drawLine(l - half, t, l + cornerLength, t, mPaint);
        canvas.drawLine(l, t - half, l, t + cornerLength, mPaint);
        canvas.drawLine(r + half, t, r - cornerLength, t, mPaint);
        canvas.drawLine(r, t - half, r, t + cornerLength, mPaint);
        canvas.drawLine(l - half, b, l + cornerLength, b, mPaint);
        canvas.drawLine(l, b + half, l, b - cornerLength, mPaint);
        canvas.drawLine(r + half, b, r - cornerLength, b, mPaint);
        canvas.drawLine(r, b + half, r, b - cornerLength, mPaint);
    }
}
