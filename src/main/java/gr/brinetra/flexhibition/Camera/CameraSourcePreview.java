/*
 * Starts the CameraSource only once start has been called and the surface exists, in either order:
 * each side sets its flag and then calls startIfReady. The request flag is cleared after a
 * successful start, so a recreated surface does not reopen the camera until start is called again.
 * stop and release pass straight through to the source.
 */
package gr.brinetra.flexhibition.Camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Shows a CameraSource's preview on a SurfaceView, with the GraphicOverlay that it holds laid over
 * it. The camera starts once both the start request and the surface are there.
 */
public class CameraSourcePreview extends ViewGroup
{
    private static final String TAG = "CameraSourcePreview";

    private SurfaceView mSurfaceView;
    private boolean mStartRequested = false;
    private boolean mSurfaceAvailable = false;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException
    {
        mOverlay = overlay;
        mCameraSource = cameraSource;
        mStartRequested = true;
        startIfReady();
    }

    public void stop()
    {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release()
    {
        if (mCameraSource != null) {
            mCameraSource.release();
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException
    {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());
            // The preview size is only known once the camera has opened, so the overlay gets it
            // here and drops any graphics from an earlier session.
            mOverlay.setCameraInfo(mCameraSource.getPreviewWidth(), mCameraSource.getPreviewHeight(), mCameraSource.getCameraFacing());
            mOverlay.clear();
            // This is cleared last: if CameraSource.start throws, the request stays pending and
            // the next surfaceCreated retries it.
            mStartRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback
    {
        @Override public void surfaceCreated(SurfaceHolder surface)
        {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override public void surfaceDestroyed(SurfaceHolder surface)
        {
            // Only clears the flag; the camera is not stopped here.
            mSurfaceAvailable = false;
        }

        @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
        {
        }
    }

    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the SurfaceView included, fills the whole view; layout takes
            // coordinates relative to this view, so the sizes come from right-left and bottom-top.
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
