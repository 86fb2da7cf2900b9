/*
 * Implements processData with a zxing MultiFormatReader whose allowed formats come from
 * setScanCodeType, which also switches the scan box between a square and a wide shape. Each frame
 * is decoded from its luminance plane as delivered. When the mode allows barcodes and that fails,
 * a second attempt is made on a copy rotated by 90 degrees.
 */
package com.mellevik.scanlibrary;

import android.content.Context;
import android.util.AttributeSet;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * 用zxing识别的扫码视图。setScanCodeType：1 条形码（一维码），2 二维码，其他 全部。
 */
public class ZXingView extends QRCodeView {

    private MultiFormatReader mMultiFormatReader;
    private int mScanCodeType = 0;

    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the superclass constructor has created mScanBoxView, which setScanCodeType
        // uses.
        setScanCodeType(0);
    }

    /**
     * 设置识别的码类型：1 条形码，2 二维码
     */
    public void setScanCodeType(int type) {
        // Type 2 keeps only QR_CODE, type 1 keeps only the one-dimensional formats, and any other
        // value keeps all of them. A new reader is built on each call, so old hints never linger.
        mScanCodeType = type;
        List<BarcodeFormat> formats = new ArrayList<>();
        if (type != 2) {
            formats.add(BarcodeFormat.CODE_128);
            formats.add(BarcodeFormat.CODE_39);
            formats.add(BarcodeFormat.CODE_93);
            formats.add(BarcodeFormat.EAN_13);
            formats.add(BarcodeFormat.EAN_8);
            formats.add(BarcodeFormat.UPC_A);
            formats.add(BarcodeFormat.UPC_E);
            formats.add(BarcodeFormat.CODABAR);
            formats.add(BarcodeFormat.ITF);
        }
        if (type != 1) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        mMultiFormatReader = new MultiFormatReader();
        mMultiFormatReader.setHints(hints);
        mScanBoxView.setIsBarcode(type == 1);
    }

    @Override
    protected Result processData(byte[] data, int width, int height) {
        // Only the first width*height bytes, the Y plane, are read, so shorter buffers are
        // rejected; 640x480 needs at least 307200 bytes.
        if (width <= 0 || height <= 0 || data.length < width * height) {
            return null;
        }
        Result result = decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
        if (result == null && mScanCodeType != 2) {
            //竖屏时条形码在预览数据中是竖的，旋转90度再识别一次（二维码不受方向影响）
            result = decode(new PlanarYUVLuminanceSource(rotateY(data, width, height), height, width, 0, 0, height, width, false));
        }
        return result;
    }

    private Result decode(PlanarYUVLuminanceSource source) {
        try {
            // decodeWithState uses the hints set in setScanCodeType. The reset in finally clears
            // reader state after hits and misses alike.
            return mMultiFormatReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            mMultiFormatReader.reset();
        }
    }

    /**
     * 亮度（Y）平面顺时针旋转90度
     */
    private static byte[] rotateY(byte[] data, int width, int height) {
        byte[] rotated = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixel (x, y) lands in row x, column height-1-y of an image that is height pixels
                // wide. With width 4 and height 3, source (0,0) goes to index 2, the top-right
                // corner.
                rotated[x * height + height - y - 1] = data[x + y * width];
            }
        }
        return rotated;
    }
}
