package com.velrania.myusps_mobile_app_android.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.velrania.myusps_mobile_app_android.scan.ScanResult;
import com.usps.myusps_mobile_app_android.R;

import java.io.IOException;

/**
 * Scanner: decodes the camera's preview frames with ZXing. The first code read becomes the scan
 * result (a QR code as URL, other formats as BARCODE) and the screen finishes with RESULT_OK;
 * back finishes without a result.
 */
public class CPCustomScannerActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final String TAG = CPCustomScannerActivity.class.getSimpleName();

    private static ScanResult scanResult;

    Camera camera;
    private Camera.Size previewSize;
    private boolean hasSurface;
    private final MultiFormatReader reader = new MultiFormatReader();

    /**
     * @return the result of the last scan, or null if it ended without one
     */
    public static ScanResult getScanResult() {
        return scanResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanResult = null;
        setContentView(R.layout.cp_custom_scanner_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.scannerPreviewSurface)).getHolder();
        if (hasSurface) {
            startCamera(holder);
        } else {
            holder.addCallback(this);   // the preview starts once the surface exists
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startCamera(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startCamera() : preview failed", e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    /**
     * Decodes one preview frame (NV21: its first width * height bytes are the luminance).
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            scanResult = new ScanResult(result.getText(), result.getBarcodeFormat() == BarcodeFormat.QR_CODE
                    ? ScanResult.ScanType.URL : ScanResult.ScanType.BARCODE);
            camera.setPreviewCallback(null);
            setResult(RESULT_OK);
            finish();
        } catch (NotFoundException e) {
            // no code in this frame, wait for the next one
        } finally {
            reader.reset();
        }
    }
}
