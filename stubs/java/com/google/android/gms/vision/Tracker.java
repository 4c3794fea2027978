/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision;

/**
 * Follows one detected item from frame to frame.
 */
public abstract class Tracker<T> {
    public void onNewItem(int id, T item) {
    }

    public void onUpdate(Detector.Detections<T> detections, T item) {
    }

    public void onMissing(Detector.Detections<T> detections) {
    }

    public void onDone() {
    }
}
