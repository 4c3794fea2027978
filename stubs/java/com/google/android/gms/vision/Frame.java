/*
 * Stand-in for Google Play services' vision API, which no registry here serves: only the members
 * that this app calls, written from its callers.
 */
package com.google.android.gms.vision;

import java.nio.ByteBuffer;

/**
 * One camera image: its bytes (a luminance plane first, as in NV21) and its size.
 */
public class Frame {
    private ByteBuffer mData;
    private final Metadata mMetadata = new Metadata();

    public ByteBuffer getGrayscaleImageData() {
        return mData;
    }

    public Metadata getMetadata() {
        return mMetadata;
    }

    public static class Metadata {
        private int mWidth;
        private int mHeight;

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    public static class Builder {
        private final Frame mFrame = new Frame();

        /**
         * The format is the camera's preview format; the formats that the camera source asks for
         * (NV21) start with the luminance plane, the only part that is read.
         */
        public Builder setImageData(ByteBuffer data, int width, int height, int format) {
            mFrame.mData = data;
            mFrame.mMetadata.mWidth = width;
            mFrame.mMetadata.mHeight = height;
            return this;
        }

        public Frame build() {
            return mFrame;
        }
    }
}
