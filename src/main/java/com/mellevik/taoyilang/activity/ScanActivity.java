/*
 * Base screen for collecting parcel codes, either read by the camera scanner or typed into a
 * dialog. Scanner callbacks go through processCodeResult and typed codes go straight to
 * addCode2List. That method rejects duplicates, keeps the list newest first and refreshes the
 * on-screen list and counter. The camera runs between onStart and onStop. Subclasses pick the
 * scanner code type and decide what submitting the collected codes does.
 */
package com.mellevik.taoyilang.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.mellevik.scanlibrary.QRCodeView;
import com.mellevik.scanlibrary.ZXingView;
import com.mellevik.taoyilang.R;
import com.zhy.autolayout.AutoLayoutActivity;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ScanActivity extends AutoLayoutActivity implements QRCodeView.Delegate {

    private ImageView iv_back;
    private ImageView iv_input;
    private TextView tv_newest_num;
    private TextView tv_num;
    private TextView tv_numCount;
    private TextView tv_submit;
    /**
     * Protected so subclasses can reach the scanner view; it is found and configured in initView,
     * which onCreate runs.
     */
    protected ZXingView mQRCodeView;
    /**
     * Ordered newest first, without duplicates; subclasses read it in submitCode.
     */
    protected List<String> codes;
    /**
     * Scratch flag for a single duplicate check in addCode2List, which sets it back to false after
     * each check.
     */
    protected boolean isRepeated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);
        codes = new ArrayList<>();
        initView();
        setListener();
    }

    protected void initView() {
        mQRCodeView = findViewById(R.id.zxingview);
        mQRCodeView.setDelegate(this);
        // This subclass hook runs during onCreate, after the delegate is set and before the camera
        // is started in onStart.
        setScanType(mQRCodeView);
        iv_back = findViewById(R.id.iv_back);
        iv_input = findViewById(R.id.iv_input);
        tv_newest_num = findViewById(R.id.tv_newest_num);
        tv_num = findViewById(R.id.tv_num);
        tv_numCount = findViewById(R.id.tv_numCount);
        tv_submit = findViewById(R.id.tv_submit);
    }

    protected void setListener() {
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.this.finish();
            }
        });
        iv_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.this.showInputDialog();
            }
        });
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list closes the screen instead of submitting, so submitCode is never
                // called with zero codes.
                if (codes == null || codes.size() == 0) {
                    finish();
                } else {
                    submitCode();
                }
            }
        });
    }

    private void showInputDialog() {
        // The dialog is shown before its window content is replaced; the findViewById calls below
        // then search the custom layout.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.show();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setContentView(R.layout.dialog_input_code);
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
        WindowManager.LayoutParams lp = alertDialog.getWindow().getAttributes();
        // The dialog is sized in design units of 500 by 310, converted to pixels with the
        // AutoUtils per-pixel factor.
        lp.width = (int) (500 * AutoUtils.getPercentHeight1px());
        lp.height = (int) (310 * AutoUtils.getPercentHeight1px());
        alertDialog.getWindow().setAttributes(lp);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText inside
        // this AlertDialog.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final EditText et_code = alertDialog.findViewById(R.id.et_code);
        TextView tv_cancel = alertDialog.findViewById(R.id.tv_cancel);
        TextView tv_confirm = alertDialog.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Typed text goes through the same duplicate check as scanned codes; nothing typed adds nothing.
                if (et_code.length() > 0) {
                    addCode2List(et_code.getText().toString());
                }
                alertDialog.cancel();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera runs only while the screen is visible and is released again in onStop.
        mQRCodeView.startCamera();
        mQRCodeView.showScanRect();
        mQRCodeView.startSpot();
    }

    @Override
    protected void onStop() {
        // Spotting stops before the camera, the reverse of the order used in onStart.
        mQRCodeView.stopSpot();
        mQRCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mQRCodeView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(Result result) {
        // A null result restarts spotting so the scanner keeps looking without adding anything.
        if (result != null) {
            processCodeResult(result);
        } else {
            mQRCodeView.startSpot();
        }
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Toast.makeText(this, "相机打开异常，请检查相关权限设置", Toast.LENGTH_SHORT).show();
    }

    private void processCodeResult(Result result) {
        // The device vibrates on every decode, including duplicates that are then rejected.
        vibrate();
        addCode2List(result.getText());
        // Spotting is restarted after each decode so the next code can be read.
        mQRCodeView.startSpot();
    }

    private void addCode2List(String code) {
        // The first code is appended; later ones are inserted at index 0 unless they match an
        // existing code exactly. Example: scanning A, B and then A again gives [B, A], shows a
        // repeat toast and sets the counter to 2.
        if (codes.size() != 0) {
            for (int i = 0; i < codes.size(); i++) {
                if (code.equals(codes.get(i))) {
                    isRepeated = true;
                    Toast.makeText(ScanActivity.this, "请不要重复扫描", Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }
            if (!isRepeated) {
                codes.add(0, code);
                refreshUi();
            }
            isRepeated = false;
        } else {
            codes.add(code);
            refreshUi();
        }
        // The counter is set after each attempt, duplicates included, from the current list size.
        tv_numCount.setText("本次扫描共" + codes.size() + "条");
    }

    private void refreshUi() {
        if (codes.size() > 0) {
            // The newest code gets its own view; the rest follow one per line with a trailing
            // newline, so [C, B, A] shows "C" and "B\nA\n".
            tv_newest_num.setText(codes.get(0));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 1; i < codes.size(); i++) {
                stringBuffer.append(codes.get(i));
                stringBuffer.append("\n");
            }
            tv_num.setText(stringBuffer.toString());
        }
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Vibrates for 200 ms; the app must hold the VIBRATE permission.
        vibrator.vibrate(200);
    }

    /**
     * Called from initView with the scanner view, so subclasses set it up before the camera
     * starts.
     */
    protected abstract void setScanType(ZXingView mQRCodeView);

    /**
     * Called only from the submit button when codes is not empty; the implementation decides
     * whether the screen closes.
     */
    protected abstract void submitCode();

}
