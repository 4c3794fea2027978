/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes the barcode in a frame's luminance with ZXing. Each distinct value keeps one id for the
 * detector's life, so the same code seen in frame after frame is tracked as one item.
 */
public class BarcodeDetector extends Detector<Barcode> {
    private final MultiFormatReader mReader = new MultiFormatReader();
    private final Map<String, Integer> mIds = new HashMap<>();

    private BarcodeDetector() {
        mReader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        ByteBuffer data = frame.getGrayscaleImageData();
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();

        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, width, height, 0, 0, width, height, false);
            Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));

            ResultPoint[] resultPoints = result.getResultPoints();
            Point[] points = new Point[resultPoints.length];
            for (int i = 0; i < points.length; i++) {
                points[i] = new Point((int) resultPoints[i].getX(), (int) resultPoints[i].getY());
            }

            String value = result.getText();
            Integer id = mIds.get(value);
            if (id == null) {
                id = mIds.size();
                mIds.put(value, id);
            }
            barcodes.put(id, new Barcode(value, value, points));
        } catch (ReaderException e) {
            // no barcode in this frame
        } finally {
            mReader.reset();
        }
        return barcodes;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
