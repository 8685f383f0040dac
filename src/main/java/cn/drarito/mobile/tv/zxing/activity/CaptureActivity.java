/*
 * Opens the camera on every resume and releases it on every pause, showing its preview on a
 * SurfaceView whose surface may appear before or after the camera opens, which is why both
 * onResume and surfaceCreated attach the display. Preview frames go one at a time to a private
 * decode thread, and each result is posted back to the main thread, where the first text found
 * ends the activity. Without a camera an error toast is shown and the activity closes without
 * setting a result.
 */
package cn.drarito.mobile.tv.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import app.data.ResultCodes;

import cn.drarito.mobile.tv.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * 二维码扫描: 相机预览帧交给 zxing 解码, 识别成功后以 RESULT_CODE 返回, 文本放在 extra "result".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "itvapp.CaptureActivity";

    private Camera camera;
    private HandlerThread decodeThread;
    private Handler decodeHandler;
    /**
     * Results return through this handler, so decoding and finished are only touched on the main
     * thread, where the camera, opened there, also delivers its frames.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * decoding holds back new frames while one is being decoded; finished stops all work once a
     * text has been returned.
     */
    private boolean decoding, finished;
    private SurfaceHolder surfaceHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
        decodeThread = new HandlerThread("qr-decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open throws when the camera is busy or unavailable and returns null when
            // there is no back-facing camera; both cases end the activity below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Log.d(TAG, "no camera");
            Toast.makeText(this, R.string.scan_qr_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // A surface that still exists from before gets no new surfaceCreated call, so the display
        // is attached here.
        if (surfaceHolder != null) {
            try {
                camera.setPreviewDisplay(surfaceHolder);
            } catch (Exception e) {
                Log.d(TAG, "setPreviewDisplay error " + e);
            }
        }
        camera.setPreviewCallback(this);
        camera.startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // Removing the callback first keeps frames from arriving for a camera about to be
            // released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting drops any frame still queued for decoding.
        decodeThread.quit();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                Log.d(TAG, "setPreviewDisplay error " + e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    /**
     * 每个预览帧 (NV21) 只在上一帧解码结束后才交给解码线程.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (data == null || decoding || finished) {
            return;
        }
        // The size is read per frame; for 640x480 the luminance source covers the first 307200
        // bytes, the Y plane of the NV21 frame.
        Camera.Size size = cam.getParameters().getPreviewSize();
        final int width = size.width, height = size.height;
        decoding = true;
        decodeHandler.post(() -> {
            final String text = decode(data, width, height);
            mainHandler.post(() -> {
                decoding = false;
                if (text != null && !finished) {
                    finished = true;
                    Intent intent = new Intent();
                    intent.putExtra("result", text);
                    setResult(ResultCodes.ActivityResultCodes.RESULT_CODE, intent);
                    finish();
                }
            });
        });
    }

    private String decode(byte[] data, int width, int height) {
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (Exception e) {
            // A frame without a readable code throws; null lets the next frame be tried.
            return null;
        } finally {
            // Resets the reader after every frame, found or not, before it sees the next one.
            reader.reset();
        }
    }
}
