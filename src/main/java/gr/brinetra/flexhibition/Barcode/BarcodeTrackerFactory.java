/*
 * Gives the multi-processor a new BarcodeGraphicTracker for each barcode it starts following. Each
 * tracker gets a graphic of its own, but all of them share one overlay and one update listener.
 * The label size is converted once, in the constructor, from scale-independent pixels to pixels.
 */
package gr.brinetra.flexhibition.Barcode;

import android.content.Context;
import android.util.TypedValue;

import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import gr.brinetra.flexhibition.Camera.GraphicOverlay;

/**
 * Makes a tracker, with its graphic, for each barcode that the multi-processor meets.
 */
public class BarcodeTrackerFactory implements MultiProcessor.Factory<Barcode>
{
    private static final float TEXT_SIZE_SP = 18.0f;

    private final GraphicOverlay<BarcodeGraphic> mGraphicOverlay;
    private final float mTextSize;
    private final BarcodeGraphicTracker.BarcodeUpdateListener mListener;

    public BarcodeTrackerFactory(GraphicOverlay<BarcodeGraphic> graphicOverlay, Context context, BarcodeGraphicTracker.BarcodeUpdateListener listener)
    {
        mGraphicOverlay = graphicOverlay;
        // applyDimension multiplies by the display's scaled density, so 18 sp becomes 36 px at a
        // scaled density of 2.0.
        mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, context.getResources().getDisplayMetrics());
        mListener = listener;
    }

    @Override public Tracker<Barcode> create(Barcode barcode)
    {
        BarcodeGraphic graphic = new BarcodeGraphic(mGraphicOverlay, mTextSize);
        return new BarcodeGraphicTracker(mGraphicOverlay, graphic, mListener);
    }
}
