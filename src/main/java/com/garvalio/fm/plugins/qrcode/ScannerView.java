/*
 * start opens the camera and stop releases it, while the surface callbacks start or stop the
 * preview. The preview therefore runs only when both camera and surface exist, whichever comes
 * first. Each preview frame goes to onPreviewFrame, which decodes at most one frame at a time on a
 * new thread and posts any text found to the UI thread. The callback's isStop is checked before
 * decoding and again before delivery.
 */
package com.garvalio.fm.plugins.qrcode;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The camera preview of the QR code scanner: it shows the camera's preview, decodes each preview
 * frame with ZXing and hands the first text found to the ScanCallBack on the UI thread.
 */
@SuppressWarnings("deprecation")
public class ScannerView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface ScanCallBack {
        void onScanResult(String result);

        /** True once no more frames are to be decoded. */
        boolean isStop();
    }

    private Camera camera;
    private ScanCallBack scanCallBack;
    private boolean flashOn;
    private boolean surfaceReady;
    /** A frame is being decoded on a worker thread; frames that come meanwhile are skipped. */
    private volatile boolean decoding;

    public ScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setScanCallBack(ScanCallBack scanCallBack) {
        this.scanCallBack = scanCallBack;
    }

    /** Opens the camera and shows its preview once the surface is there. */
    public void start() throws IOException {
        // Calling start again while the camera is open does nothing.
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        // Rotates only what is shown; the frame bytes handed to onPreviewFrame keep the sensor's
        // orientation.
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            showPreview();
        }
    }

    private void showPreview() throws IOException {
        camera.setPreviewDisplay(getHolder());
        camera.startPreview();
    }

    /** Releases the camera. */
    public void stop() {
        if (camera == null) {
            return;
        }
        // The preview callback is cleared before the preview stops and the camera is released.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        // Reset so isFlashOn reads false while the camera is closed.
        flashOn = false;
    }

    public void flashTorch() {
        setFlash(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void flashOff() {
        setFlash(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlash(String mode) {
        // With no open camera, neither the flash nor flashOn changes.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
        // Only torch mode counts as on.
        flashOn = Camera.Parameters.FLASH_MODE_TORCH.equals(mode);
    }

    public boolean isOpen() {
        return camera != null;
    }

    public boolean isFlashOn() {
        return flashOn;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // Frames arriving while one is being decoded are dropped rather than queued, so at most
        // one worker thread runs.
        if (scanCallBack == null || scanCallBack.isStop() || decoding) {
            return;
        }
        decoding = true;
        // The size is read on the callback's thread, before the worker starts.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Scans the whole frame. PlanarYUVLuminanceSource reads the first width x
                    // height bytes as luminance, which is the Y plane of the camera's default NV21
                    // preview format.
                    final Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                            new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // isStop is checked again because a stop may have been asked for while
                            // the frame was decoded. If it is still false, later frames can report
                            // again.
                            if (scanCallBack != null && !scanCallBack.isStop()) {
                                scanCallBack.onScanResult(result.getText());
                            }
                        }
                    });
                } catch (Exception ignored) {
                    // No code in this frame: the next one is tried.
                } finally {
                    // Cleared in finally, so a failed decode also lets the next frame through.
                    // volatile makes the worker's write visible to the callback thread.
                    decoding = false;
                }
            }
        }).start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                showPreview();
            } catch (IOException e) {
                // A failed preview releases the camera, so isOpen turns false.
                stop();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            // The camera stays open; the next surfaceCreated starts the preview on the new
            // surface.
            camera.stopPreview();
        }
    }
}
