/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision.barcode;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One barcode found in a frame: its value and the points where it was seen.
 */
public class Barcode {
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;

    public Barcode(String rawValue, String displayValue, Point[] cornerPoints) {
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.cornerPoints = cornerPoints;
    }

    public Rect getBoundingBox() {
        Rect box = new Rect(cornerPoints[0].x, cornerPoints[0].y, cornerPoints[0].x, cornerPoints[0].y);
        for (Point p : cornerPoints) {
            box.union(p.x, p.y);
        }
        return box;
    }
}
