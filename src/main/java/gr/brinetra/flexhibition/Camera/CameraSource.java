/*
 * Configures an android.hardware.Camera through the Builder; start opens it, previews to a surface
 * and runs FrameProcessingRunnable on a thread of its own. Frames move through a small pool of
 * callback buffers: the camera fills one, setNextFrame parks it as the pending frame, the thread
 * takes it for the detector and then gives it back to the camera. mCameraLock guards mCamera, so
 * stop can release the camera while buffers are being returned. start does nothing while a camera
 * is open, so stop must come first to reopen it.
 */
package gr.brinetra.flexhibition.Camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a camera (android.hardware.Camera) and hands its NV21 preview frames to a detector, one
 * at a time, on a thread of its own; a frame that arrives while the detector is busy replaces the
 * one still waiting.
 */
public class CameraSource
{
    /**
     * At most one buffer waits as the pending frame and one is with the detector, so with four
     * buffers the camera still has two to fill.
     */
    private static final int CALLBACK_BUFFERS = 4;

    private Context mContext;
    private Detector<?> mDetector;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    /**
     * These are requested values only: createCamera picks the supported size and fps range nearest
     * to them, and skips any focus or flash mode the camera does not list.
     */
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode = null;
    private String mFlashMode = null;

    private final Object mCameraLock = new Object();
    private Camera mCamera;
    /**
     * The preview size that createCamera actually chose; it is zero before the first start, and it
     * is used both for each Frame and by the overlay's scaling.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private Thread mProcessingThread;
    private final FrameProcessingRunnable mFrameProcessor = new FrameProcessingRunnable();

    public static class Builder
    {
        private final CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector)
        {
            mCameraSource.mContext = context;
            mCameraSource.mDetector = detector;
        }

        public Builder setFacing(int facing)
        {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height)
        {
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps)
        {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        /** null leaves the camera's own focus mode */
        public Builder setFocusMode(String mode)
        {
            mCameraSource.mFocusMode = mode;
            return this;
        }

        /** null leaves the camera's own flash mode */
        public Builder setFlashMode(String mode)
        {
            mCameraSource.mFlashMode = mode;
            return this;
        }

        public CameraSource build()
        {
            return mCameraSource;
        }
    }

    public int getPreviewWidth() { return mPreviewWidth; }
    public int getPreviewHeight() { return mPreviewHeight; }
    public int getCameraFacing() { return mFacing; }

    /**
     * Opens the camera, shows its preview on the surface and starts feeding the detector.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException
    {
        synchronized (mCameraLock) {
            // A start while the camera is already open returns at once, so no second camera or
            // processing thread is created.
            if (mCamera != null) {
                return this;
            }

            // If no camera has the requested facing, createCamera throws IOException before
            // mCamera is set, so the source stays stopped.
            mCamera = createCamera();
            mCamera.setPreviewDisplay(surfaceHolder);
            mCamera.startPreview();

            // The runnable must be active before its thread starts; otherwise run would see
            // mActive false and return at once.
            mFrameProcessor.setActive(true);
            mProcessingThread = new Thread(mFrameProcessor, "CameraSource");
            mProcessingThread.start();
        }
        return this;
    }

    /**
     * Stops the preview and the frame thread and lets the camera go; start() may open it again.
     */
    public void stop()
    {
        // Clearing mActive wakes the processing thread, which returns once any frame in progress
        // is done; join waits for that, so the detector gets no frame once stop returns.
        mFrameProcessor.setActive(false);
        if (mProcessingThread != null) {
            try {
                mProcessingThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mProcessingThread = null;
        }

        synchronized (mCameraLock) {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector.
     */
    public void release()
    {
        stop();
        // The detector is released only after stop has joined the processing thread, so
        // receiveFrame is no longer running at this point.
        mDetector.release();
    }

    private Camera createCamera() throws IOException
    {
        // Takes the first camera whose facing matches; -1 marks "not found" and becomes an
        // IOException.
        int cameraId = -1;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras() && cameraId == -1; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == mFacing) {
                cameraId = i;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }

        Camera camera = Camera.open(cameraId);
        Camera.Parameters parameters = camera.getParameters();

        Camera.Size size = selectPreviewSize(parameters.getSupportedPreviewSizes());
        int[] fpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange());
        mPreviewWidth = size.width;
        mPreviewHeight = size.height;
        parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
        parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);

        // A requested mode that the camera does not list, or a null list, leaves the camera's
        // default mode in place.
        if (mFocusMode != null && isSupported(parameters.getSupportedFocusModes(), mFocusMode)) {
            parameters.setFocusMode(mFocusMode);
        }
        if (mFlashMode != null && isSupported(parameters.getSupportedFlashModes(), mFlashMode)) {
            parameters.setFlashMode(mFlashMode);
        }
        camera.setParameters(parameters);
        camera.setDisplayOrientation(displayOrientation(cameraInfo));

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override public void onPreviewFrame(byte[] data, Camera camera) {
                mFrameProcessor.setNextFrame(data, camera);
            }
        });
        // NV21 uses 12 bits per pixel, so a 1024x768 preview needs 1024*768*12/8 + 1 = 1179649
        // bytes; multiplying before dividing keeps integer division from losing bits.
        int bufferSize = mPreviewWidth * mPreviewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < CALLBACK_BUFFERS; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }
        return camera;
    }

    private static boolean isSupported(List<String> modes, String mode)
    {
        return modes != null && modes.contains(mode);
    }

    /** the supported preview size nearest the requested one */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes)
    {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // The score is the summed width and height distance, and ties keep the earlier size.
            // For a 1024x768 request, 1280x720 scores 256+48=304 and beats 800x600 at 224+168=392.
            // An empty list returns null.
            int diff = Math.abs(size.width - mRequestedPreviewWidth) + Math.abs(size.height - mRequestedPreviewHeight);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** the supported fps range (in fps * 1000) whose ends lie nearest the requested rate */
    private int[] selectPreviewFpsRange(List<int[]> ranges)
    {
        // Ranges are in thousandths of fps, so 30 fps is 30000. A range scores its distance from
        // both ends: [30000,30000] scores 0 and beats [15000,30000] at 15000, and ties keep the
        // earlier range.
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (int[] range : ranges) {
            int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX]) + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** turns the preview upright for the screen's current rotation */
    private int displayOrientation(Camera.CameraInfo cameraInfo)
    {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 90 * windowManager.getDefaultDisplay().getRotation();
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // The front camera's preview is mirrored, so the orientation and the screen rotation
            // are added and the sum is flipped: orientation 270 at rotation 0 gives (360 - 270) %
            // 360 = 90.
            return (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        }
        // For the back camera the rotation is subtracted from the orientation, and +360 keeps
        // Java's remainder non-negative: orientation 90 at 270 degrees gives (90 - 270 + 360) %
        // 360 = 180.
        return (cameraInfo.orientation - degrees + 360) % 360;
    }

    private class FrameProcessingRunnable implements Runnable
    {
        private final Object mLock = new Object();
        private boolean mActive = false;
        private byte[] mPendingFrameData;

        void setActive(boolean active)
        {
            synchronized (mLock) {
                mActive = active;
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera)
        {
            synchronized (mLock) {
                // An older frame not yet taken is dropped and its buffer handed back to the
                // camera, so only the newest frame ever waits.
                if (mPendingFrameData != null) {
                    camera.addCallbackBuffer(mPendingFrameData);
                }
                mPendingFrameData = data;
                mLock.notifyAll();
            }
        }

        @Override public void run()
        {
            while (true) {
                byte[] data;
                synchronized (mLock) {
                    while (mActive && mPendingFrameData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    if (!mActive) {
                        // On deactivation a waiting frame is dropped without being returned to the
                        // camera, which stop releases right after.
                        mPendingFrameData = null;
                        return;
                    }
                    data = mPendingFrameData;
                    // Taking the buffer and clearing the slot under the lock lets setNextFrame
                    // park the next frame while this one is being detected.
                    mPendingFrameData = null;
                }

                try {
                    // Detection runs outside mLock, so camera callbacks are not held up behind a
                    // slow detector.
                    mDetector.receiveFrame(new Frame.Builder().setImageData(ByteBuffer.wrap(data), mPreviewWidth, mPreviewHeight, ImageFormat.NV21).build());
                } finally {
                    // The finally block returns the buffer even if detection throws; mCameraLock
                    // and the null check keep it from going to a camera that stop has already
                    // released.
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.addCallbackBuffer(data);
                        }
                    }
                }
            }
        }
    }
}
