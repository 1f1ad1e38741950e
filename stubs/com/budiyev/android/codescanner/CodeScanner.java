// Stand-in for the code-scanner library (not served): it opens the chosen camera (android.hardware.Camera)
// and decodes its preview frames with zxing; the first code found goes to the DecodeCallback.
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class CodeScanner {

    public static final int CAMERA_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final List<BarcodeFormat> ALL_FORMATS = Arrays.asList(BarcodeFormat.values());

    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private int cameraFacing = CAMERA_BACK;
    private boolean autoFocusEnabled;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private Camera camera;

    /**
     * Context and view are ignored here; the library draws its preview into the CodeScannerView,
     * while this stub shows nothing.
     */
    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setCamera(int facing) {
        cameraFacing = facing;
    }

    public void setFormats(List<BarcodeFormat> formats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
    }

    public void setAutoFocusMode(AutoFocusMode mode) {
        // SAFE is the only mode here
    }

    public void setScanMode(ScanMode mode) {
        // SINGLE is the only mode here
    }

    public void setAutoFocusEnabled(boolean enabled) {
        autoFocusEnabled = enabled;
    }

    public void setFlashEnabled(boolean enabled) {
        flashEnabled = enabled;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == cameraFacing) {
                camera = Camera.open(id);
            }
        }
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                decode(data, frameCamera.getParameters().getPreviewSize());
            }
        });
        camera.startPreview();
        if (autoFocusEnabled) {
            // Focus is asked once, with no callback; the library's SAFE mode refocuses at an
            // interval.
            camera.autoFocus(null);
        }
    }

    public void stopPreview() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void decode(byte[] frame, Camera.Size size) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(frame, size.width, size.height,
                0, 0, size.width, size.height, false);
        try {
            // Decoding runs inside the preview callback itself, while the library decodes on a
            // thread of its own.
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            stopPreview();
            decodeCallback.onDecoded(result);
        } catch (NotFoundException e) {
            // No code in this frame: the next one is tried
        }
    }
}
