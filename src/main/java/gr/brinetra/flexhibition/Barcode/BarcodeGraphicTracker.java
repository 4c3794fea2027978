package gr.brinetra.flexhibition.Barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import gr.brinetra.flexhibition.Camera.GraphicOverlay;

/**
 * Follows one barcode: shows its graphic on the overlay while it is seen, removes it when it is
 * not, and tells the listener when the barcode first appears.
 */
public class BarcodeGraphicTracker extends Tracker<Barcode>
{
    private final GraphicOverlay<BarcodeGraphic> mOverlay;
    private final BarcodeGraphic mGraphic;
    private final BarcodeUpdateListener mBarcodeUpdateListener;

    /**
     * Told of each barcode that the camera newly sees. Called on the detector's thread.
     */
    public interface BarcodeUpdateListener
    {
        void onBarcodeDetected(Barcode barcode);
    }

    BarcodeGraphicTracker(GraphicOverlay<BarcodeGraphic> overlay, BarcodeGraphic graphic, BarcodeUpdateListener listener)
    {
        mOverlay = overlay;
        mGraphic = graphic;
        mBarcodeUpdateListener = listener;
    }

    @Override public void onNewItem(int id, Barcode item)
    {
        mBarcodeUpdateListener.onBarcodeDetected(item);
    }

    @Override public void onUpdate(Detector.Detections<Barcode> detections, Barcode item)
    {
        mOverlay.add(mGraphic);
        mGraphic.updateItem(item);
    }

    @Override public void onMissing(Detector.Detections<Barcode> detections)
    {
        mOverlay.remove(mGraphic);
    }

    @Override public void onDone()
    {
        mOverlay.remove(mGraphic);
    }
}
