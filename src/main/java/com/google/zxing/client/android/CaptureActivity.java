package com.google.zxing.client.android;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.callavo.jni.GoomodJNI;
import com.callavo.smartlife.BaseActivity;
import com.callavo.smartlife.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * The app's scan screen: a camera preview in the layout's frame_qrreader, each preview frame read
 * for a QR code until one decodes; its text goes to {@link #onQrCodeScanned(String)} on the main thread.
 */
public abstract class CaptureActivity extends BaseActivity {


    /** Set while a camera permission request is pending. */
    protected boolean permissionRequested;

    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private boolean surfaceReady;
    /** True from startScanning() until a frame decodes or stopScanning() runs. */
    private volatile boolean decoding;

    /** The decoded QR text, called on the main thread. */
    public abstract void onQrCodeScanned(String text);

    /** Sets the layout (see setContentWithExitButton) and puts the camera preview into its frame_qrreader. */
    public void setContentWithPreview(int layout, String cancelText) {
        setContentWithExitButton(layout, cancelText);
        FrameLayout frame = (FrameLayout) findViewById(R.id.frame_qrreader);
        if (frame == null) {
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceReady = true;
                if (camera != null) {
                    try {
                        camera.setPreviewDisplay(holder);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceReady = false;
            }
        });
        frame.addView(preview, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Opens the camera and starts the preview and decoding.
     */
    public void startScanning() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
            camera = null;
        }
        if (camera == null) {
            return;
        }
        if (surfaceReady && surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        decoding = true;
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera frameCamera) {
                decodeFrame(data, frameCamera != null ? frameCamera : camera);
            }
        });
        camera.startPreview();
    }

    /** Stops the preview and releases the camera; does nothing when it is not open. */
    public void stopScanning() {
        decoding = false;
        Camera c = camera;
        camera = null;
        if (c == null) {
            return;
        }
        try {
            c.stopPreview();
            c.setPreviewCallback(null);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        c.release();
    }

    private void decodeFrame(byte[] data, Camera frameCamera) {
        if (!decoding || data == null || frameCamera == null) {
            return;
        }
        try {
            Camera.Size size = frameCamera.getParameters().getPreviewSize();
            int w = size.width;
            int h = size.height;
            PlanarYUVLuminanceSource source =
                    new PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false);
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new GoomodJNI.JniHybridBinarizer(source)));
            if (!decoding) {
                return;
            }
            decoding = false;
            final String text = result.getText();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onQrCodeScanned(text);
                }
            });
        } catch (ReaderException e) {
            // No QR code in this frame (NotFound, Checksum or Format): wait for the next one.
        }
    }
}
