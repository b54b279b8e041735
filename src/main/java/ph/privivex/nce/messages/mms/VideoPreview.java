/*
 * A SurfaceView that shows a Camera's preview. Each constructor registers the view as its own
 * holder callback, so the preview starts when the surface is created and stops when it is
 * destroyed. getOptimalVideoSize is a static helper that picks a recording size from a camera's
 * list.
 */
package ph.privivex.nce.messages.mms;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * The camera picture of the video recorder, and the choice of the video size that fits it.
 */
public class VideoPreview extends SurfaceView implements SurfaceHolder.Callback {

    private Camera camera;

    public VideoPreview(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public VideoPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public VideoPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        getHolder().addCallback(this);
    }

    /**
     * Must be set before the surface is created. surfaceChanged does nothing, so a camera set
     * later gets no preview from this view.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * The video size closest in shape to the preview (width over height), then in size; the sizes
     * the camera can record (videoSizes, or previewSizes when the camera has no separate video
     * sizes).
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes,
            int width, int height) {
        List<Camera.Size> sizes = videoSizes != null ? videoSizes : previewSizes;
        // Returns null when there are no sizes or the height is zero, where the target ratio has
        // no meaning.
        if (sizes == null || sizes.isEmpty() || height == 0) {
            return null;
        }
        double targetRatio = (double) width / height;
        Camera.Size best = null;
        double bestRatioDiff = Double.MAX_VALUE;
        int bestHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - height);
            // Ratios within 0.01 count as equal, and then the height decides. Example, target
            // 1280x720: 640x480 is 0.44 off, while 1920x1080 and 1280x720 both match, and 1280x720
            // wins with a height difference of 0.
            if (ratioDiff < bestRatioDiff - 0.01 || (Math.abs(ratioDiff - bestRatioDiff) <= 0.01 && heightDiff < bestHeightDiff)) {
                best = size;
                bestRatioDiff = ratioDiff;
                bestHeightDiff = heightDiff;
            }
        }
        return best;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            // Only the preview stops. The camera is not released here and stays with whoever set
            // it.
            camera.stopPreview();
        }
    }
}
