/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items of type T in frames and hands each frame's detections to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    public synchronized void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public synchronized void receiveFrame(Frame frame) {
        SparseArray<T> items = detect(frame);
        if (mProcessor != null) {
            mProcessor.receiveDetections(new Detections<>(items));
        }
    }

    public synchronized void release() {
        if (mProcessor != null) {
            mProcessor.release();
            mProcessor = null;
        }
    }

    public interface Processor<T> {
        void receiveDetections(Detections<T> detections);

        void release();
    }

    /**
     * The items found in one frame, keyed by their tracking id.
     */
    public static class Detections<T> {
        private final SparseArray<T> mItems;

        public Detections(SparseArray<T> items) {
            mItems = items;
        }

        public SparseArray<T> getDetectedItems() {
            return mItems;
        }
    }
}
