/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps one tracker per detected item id, made by the factory: new items get onNewItem, every
 * frame that shows an item gets onUpdate, a frame without it onMissing, and after more than
 * MAX_GAP_FRAMES such frames in a row (or on release) the tracker gets onDone and is dropped.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final Map<Integer, Tracked> mTracked = new LinkedHashMap<>();

    private class Tracked {
        final Tracker<T> tracker;
        int missedFrames = 0;

        Tracked(Tracker<T> tracker) {
            this.tracker = tracker;
        }
    }

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public void receiveDetections(Detector.Detections<T> detections) {
        SparseArray<T> items = detections.getDetectedItems();

        for (int i = 0; i < items.size(); i++) {
            int id = items.keyAt(i);
            T item = items.valueAt(i);
            Tracked tracked = mTracked.get(id);
            if (tracked == null) {
                tracked = new Tracked(mFactory.create(item));
                mTracked.put(id, tracked);
                tracked.tracker.onNewItem(id, item);
            }
            tracked.missedFrames = 0;
            tracked.tracker.onUpdate(detections, item);
        }

        Iterator<Map.Entry<Integer, Tracked>> it = mTracked.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Tracked> entry = it.next();
            if (items.indexOfKey(entry.getKey()) >= 0) {
                continue;
            }
            Tracked tracked = entry.getValue();
            if (++tracked.missedFrames > MAX_GAP_FRAMES) {
                tracked.tracker.onDone();
                it.remove();
            } else {
                tracked.tracker.onMissing(detections);
            }
        }
    }

    @Override
    public void release() {
        for (Tracked tracked : mTracked.values()) {
            tracked.tracker.onDone();
        }
        mTracked.clear();
    }

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }
}
