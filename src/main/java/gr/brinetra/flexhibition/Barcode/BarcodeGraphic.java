/*
 * Keeps the most recent barcode that its tracker passed to updateItem and, on each overlay redraw,
 * maps the barcode's bounding box from preview to view coordinates, outlines it and writes its
 * display value just below. updateItem only stores the barcode and posts an invalidate, so the
 * drawing happens later, in the overlay's onDraw.
 */
package gr.brinetra.flexhibition.Barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.barcode.Barcode;

import gr.brinetra.flexhibition.Camera.GraphicOverlay;

/**
 * Draws one barcode on the overlay: a box around it and its value beneath.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic
{
    private final Paint mRectPaint = new Paint();
    private final Paint mTextPaint = new Paint();
    private volatile Barcode mBarcode;

    BarcodeGraphic(GraphicOverlay overlay, float textSize)
    {
        super(overlay);

        mRectPaint.setColor(Color.GREEN);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(4.0f);

        mTextPaint.setColor(Color.GREEN);
        mTextPaint.setTextSize(textSize);
    }

    void updateItem(Barcode barcode)
    {
        mBarcode = barcode;
        postInvalidate();
    }

    @Override public void draw(Canvas canvas)
    {
        // Reads the volatile field once, so an update from another thread cannot change the
        // barcode between the null check and its use.
        Barcode barcode = mBarcode;
        if (barcode == null) {
            return;
        }

        RectF rect = new RectF(barcode.getBoundingBox());
        float x1 = translateX(rect.left);
        float x2 = translateX(rect.right);
        // translateX mirrors x for the front camera, which can turn the left edge into the larger
        // value; min and max restore the order.
        rect.left = Math.min(x1, x2);
        rect.right = Math.max(x1, x2);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, mRectPaint);

        canvas.drawText(barcode.displayValue, rect.left, rect.bottom + mTextPaint.getTextSize(), mTextPaint);
    }
}
