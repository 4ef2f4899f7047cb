/*
 * Converts the newest frame from the screen-projection ImageReader into an ARGB bitmap of width by
 * height. The constructor only obtains MediaProjectionManager from the service's application
 * context. projection, imageReader, virtualDisplay, width and height are public fields set
 * elsewhere, and captureBitmap returns null until imageReader is set.
 */
package app.mahjong.assist;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.daldelix.majiang3.service.AssistantService;

import java.nio.ByteBuffer;

public final class ScreenCapture {

    public final Context context;
    public final MediaProjectionManager projectionManager;
    public MediaProjection projection;
    public ImageReader imageReader;
    public VirtualDisplay virtualDisplay;
    public int width;
    public int height;

    public ScreenCapture(AssistantService service) {
        context = service.getApplicationContext();
        projectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
    }

    /**
     * 截一帧。返回 null 表示尚无新帧或失败。
     */
    public Bitmap captureBitmap() {
        if (imageReader == null) return null;
        Image image = null;
        try {
            // acquireLatestImage skips older queued frames and returns null when none is ready;
            // the finally block closes the image so the reader can reuse its buffer.
            image = imageReader.acquireLatestImage();
            if (image == null) return null;
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Buffer rows can be wider than the visible width: width 1080, pixelStride 4 and
            // rowStride 4352 give rowPadding 32 bytes, so the padded bitmap is 1080 + 32/4 = 1088
            // pixels wide to match the buffer layout.
            int rowPadding = rowStride - pixelStride * width;
            Bitmap padded = Bitmap.createBitmap(width + rowPadding / pixelStride, height,
                    Bitmap.Config.ARGB_8888);
            padded.copyPixelsFromBuffer(buffer);
            if (rowPadding == 0) return padded;
            // Crops the padding back off; the wide intermediate is recycled only when createBitmap
            // returned a distinct object.
            Bitmap cropped = Bitmap.createBitmap(padded, 0, 0, width, height);
            if (cropped != padded) padded.recycle();
            return cropped;
        } catch (Throwable error) {
            Log.w("ScreenCapture", "取帧失败：" + error.getMessage());
            return null;
        } finally {
            if (image != null) image.close();
        }
    }
}
