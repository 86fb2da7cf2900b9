/*
 * Shows a camera preview with a scan box on top and, while spotting is on, passes preview frames
 * one at a time to the subclass's processData. startCamera opens the camera and starts the
 * preview. surfaceCreated and surfaceDestroyed attach and detach the SurfaceView as it comes and
 * goes, so the camera and the surface may appear in either order. startSpot arms a one-shot
 * preview callback; onPreviewFrame decodes that frame and either re-arms for the next one or, on a
 * hit, clears mSpotAble and posts the result to the delegate on the main thread. onDestroy must be
 * the last call.
 */
package com.mellevik.scanlibrary;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.Result;

import java.io.IOException;
import java.util.List;

/**
 * 扫码视图：相机预览（SurfaceView）加扫描框。startSpot后逐帧取预览数据识别，
 * 识别到结果后停止识别，并在主线程回调Delegate.onScanQRCodeSuccess。
 */
public abstract class QRCodeView extends FrameLayout implements Camera.PreviewCallback, SurfaceHolder.Callback {

    /**
     * Null whenever no camera is held; only startCamera and stopCamera set it.
     */
    protected Camera mCamera;
    protected SurfaceView mPreview;
    protected ScanBoxView mScanBoxView;
    protected Delegate mDelegate;
    /**
     * Bound to the main looper, so delegate callbacks run on the UI thread whatever thread
     * delivers the preview frames.
     */
    protected Handler mHandler;
    //是否正在识别
    protected boolean mSpotAble = false;
    /**
     * Set and cleared by the surface callbacks. startPreview attaches the display only while this
     * is true; otherwise surfaceCreated attaches it later.
     */
    private boolean mSurfaceCreated = false;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandler = new Handler(Looper.getMainLooper());
        // The SurfaceView is added before the scan box, so the box draws over the preview; the box
        // stays hidden until showScanRect.
        mPreview = new SurfaceView(context);
        mPreview.getHolder().addCallback(this);
        addView(mPreview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScanBoxView = new ScanBoxView(context);
        mScanBoxView.setVisibility(GONE);
        addView(mScanBoxView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * 打开后置摄像头并开始预览，打不开时回调Delegate.onScanQRCodeOpenCameraError
     */
    public void startCamera() {
        // Repeated calls do nothing while a camera is held; call stopCamera first to reopen it.
        if (mCamera != null) {
            return;
        }
        try {
            // Camera.open opens the first back-facing camera and returns null if there is none, so
            // both a throw and a null lead to the error callback below.
            mCamera = Camera.open();
        } catch (Exception e) {
            mCamera = null;
        }
        if (mCamera == null) {
            if (mDelegate != null) {
                mDelegate.onScanQRCodeOpenCameraError();
            }
            return;
        }
        try {
            // Display orientation only rotates what is shown. The bytes passed to onPreviewFrame
            // keep the sensor orientation, which is why ZXingView retries with a rotated image.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mCamera.setDisplayOrientation(90);
            }
            Camera.Parameters parameters = mCamera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
        } catch (RuntimeException e) {
            //部分设备不支持这些设置，按默认参数预览
        }
        startPreview();
        // startSpot may have been called before the camera existed; this arms the first frame for
        // that case.
        if (mSpotAble) {
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    private void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            if (mSurfaceCreated) {
                mCamera.setPreviewDisplay(mPreview.getHolder());
            }
        } catch (IOException e) {
            //预览界面不可用时仍可取预览数据
        }
        try {
            mCamera.startPreview();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /**
     * 停止预览并释放摄像头
     */
    public void stopCamera() {
        if (mCamera != null) {
            try {
                // Clearing the callback before release stops a pending one-shot frame from
                // arriving for a released camera.
                mCamera.setOneShotPreviewCallback(null);
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 显示扫描框
     */
    public void showScanRect() {
        mScanBoxView.setVisibility(VISIBLE);
    }

    /**
     * 开始识别：取下一帧预览数据
     */
    public void startSpot() {
        mSpotAble = true;
        if (mCamera != null) {
            // A one-shot callback delivers exactly one frame; onPreviewFrame re-arms it after each
            // miss.
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * 停止识别
     */
    public void stopSpot() {
        mSpotAble = false;
        if (mCamera != null) {
            mCamera.setOneShotPreviewCallback(null);
        }
    }

    /**
     * 释放摄像头，不再回调
     */
    public void onDestroy() {
        stopCamera();
        // Drops any success callback that was posted but has not run yet, so the delegate is not
        // called after destroy.
        mHandler.removeCallbacksAndMessages(null);
        mDelegate = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // A frame can still arrive after stopSpot cleared the flag; such a frame is ignored.
        if (!mSpotAble || data == null) {
            return;
        }
        if (camera == null) {
            camera = mCamera;
        }
        if (camera == null) {
            return;
        }
        Result result = null;
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            // A RuntimeException from getParameters or from decoding counts as no result, so
            // scanning goes on with the next frame.
            result = processData(data, size.width, size.height);
        } catch (RuntimeException e) {
            result = null;
        }
        if (result != null) {
            // Cleared before posting so that no further frames are requested; call startSpot again
            // to scan another code.
            mSpotAble = false;
            final Result finalResult = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mDelegate != null) {
                        mDelegate.onScanQRCodeSuccess(finalResult);
                    }
                }
            });
        } else if (mSpotAble && mCamera != null) {
            //没有识别到，继续取下一帧
            mCamera.setOneShotPreviewCallback(this);
        }
    }

    /**
     * 识别一帧NV21格式的预览数据，没有结果时返回null
     */
    protected abstract Result processData(byte[] data, int width, int height);

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceCreated = true;
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceCreated = false;
        if (mCamera != null) {
            try {
                // The preview stops but the camera is kept; surfaceCreated reattaches and restarts
                // it when a new surface appears.
                mCamera.stopPreview();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Implemented by the host to receive results and camera errors. Both are looked up through
     * mDelegate at call time, so with a null delegate they are simply dropped.
     */
    public interface Delegate {
        /**
         * 识别到结果（主线程）
         */
        void onScanQRCodeSuccess(Result result);

        /**
         * 打开相机出错
         */
        void onScanQRCodeOpenCameraError();
    }
}
