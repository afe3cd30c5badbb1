/*
 * Shows the front camera preview clipped to a circle and feeds each preview frame to face
 * detection and to a video recorder queue. initView starts a background thread whose
 * CameraPreviewHandler runs openCamera on message 1; surfaceChanged then starts the preview into
 * the holder, and surfaceDestroyed closes the camera and ends that thread. Each frame arrives in
 * onPreviewFrame through a callback buffer, goes to YtSDKKitFramework, is copied into the recorder
 * queue, and the buffer is handed back to the camera. The camera field is shared by the preview
 * thread, the camera callback and the UI thread, and closeCamera and onPreviewFrame lock the view
 * against each other. Failures go through reportError, which always logs and reports them and, for
 * nonzero codes, also sends an error result to the fragment.
 */
package com.tencent.could.huiyansdk.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.component.common.utils.Pair;
import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.entity.CompareResult;
import com.tencent.could.huiyansdk.fragments.FaceFragmentCallback;
import com.tencent.could.huiyansdk.manager.AuthErrorReporter;
import com.tencent.could.huiyansdk.manager.VideoRecorder;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.FaceDetectHandler;
import com.tencent.could.huiyansdk.utils.FrameBufferPool;
import com.tencent.youtu.sdkkitframework.common.YtCameraSetting;
import com.tencent.youtu.sdkkitframework.framework.YtSDKKitFramework;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraDateGatherView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Index of the opened front camera, set by openCamera from its search loop.
     */
    public int cameraId;
    /**
     * Rotation returned by YtCameraSetting.getRotate when the camera opens; openCamera also uses
     * it to pick the display orientation.
     */
    public int currentRotate = Surface.ROTATION_0;
    public HandlerThread previewThread;
    public Handler previewHandler;
    public SurfaceHolder surfaceHolder;
    /**
     * Written on the preview thread, read on the UI thread and in the frame callback, so it is
     * volatile; null means the camera is not open or has been closed.
     */
    public volatile Camera camera;
    public CameraDateListener cameraDateListener;
    /**
     * center, radius and clipPath are recomputed on every onMeasure.
     */
    public Point center;
    public int radius;
    public int viewWidth;
    public int viewHeight;
    /**
     * Circle that draw clips the whole view to, so the preview shows as a disc.
     */
    public Path clipPath;

    public CameraDateGatherView(Context context) {
        this(context, null);
    }

    public CameraDateGatherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraDateGatherView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Checks the view's own holder rather than the one passed in; code 277 maps to the camera
        // error text in reportError.
        if (this.surfaceHolder.getSurface() == null) {
            reportError(277, "get holder surface view is null!");
            return;
        }

        // The camera must already be open from message 1 on the preview thread, or startPreview
        // reports 276 and nothing is shown.
        this.startPreview(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera and quits the preview thread; previewHandler becomes null, and only
        // initView creates a new thread and handler.
        closeCamera();
    }

    public final void initView() {
        this.surfaceHolder = this.getHolder();
        this.surfaceHolder.addCallback(this);

        this.center = new Point();
        this.clipPath = new Path();

        // The looper of this thread runs CameraPreviewHandler, so opening the camera and setting
        // up the encoder happen off the UI thread.
        this.previewThread = new HandlerThread("camera-preview");
        this.previewThread.start();
        this.previewHandler = new CameraPreviewHandler(this, this.previewThread.getLooper());
    }

    public int getCameraId() {
        return this.cameraId;
    }

    public int getCurrentRotate() {
        return this.currentRotate;
    }

    /**
     * Synchronized with onPreviewFrame so the camera is never released while a frame is being
     * handled.
     */
    public synchronized void closeCamera() {
        if (this.camera == null) {
            AuthLogger.getInstance().debug("CameraDateGatherView", "closeCamera error: currentCamera is null!");
        } else {
            // Kept in its own try so an autofocus failure does not skip the stop and release
            // below.
            try {
                this.camera.cancelAutoFocus();
            } catch (RuntimeException e) {
                AuthLogger.getInstance().debug("CameraDateGatherView", "Camera cancelAutoFocus error! e: " + e.getLocalizedMessage());
            }

            try {
                AuthLogger.getInstance().debug("CameraDateGatherView", "currentCamera stop preview!");
                this.camera.stopPreview();
                // The callback is cleared before release so no further frames reach onPreviewFrame
                // through this camera.
                this.camera.setPreviewCallback(null);
                this.camera.release();
            } catch (RuntimeException e) {
                AuthLogger.Holder.INSTANCE.debug("CameraDateGatherView", "close Camera error! e: " + e.getLocalizedMessage());
            }

            // Set to null even when release threw, so later frame callbacks return at their null
            // check.
            this.camera = null;
        }

        if (this.previewHandler == null) {
            AuthLogger.getInstance().debug("CameraDateGatherView", "removeHandlerThread handler == null!");
        } else {
            // Drops a pending open request so the camera is not reopened on a thread that is about
            // to quit.
            this.previewHandler.removeMessages(1);
            this.previewHandler = null;
            if (this.previewThread != null && this.previewThread.isAlive()) {
                // quitSafely lets messages already due run to the end before the looper stops.
                this.previewThread.quitSafely();
            }
        }
    }

    public Camera getCurrentCamera() {
        return this.camera;
    }

    @Override
    public void draw(Canvas canvas) {
        // From Android O on, the plain intersecting clipPath is used, since newer releases reject
        // expanding ops such as REPLACE; older releases get REPLACE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipPath(this.clipPath);
        } else {
            canvas.clipPath(this.clipPath, Region.Op.REPLACE);
        }

        super.draw(canvas);
    }

    public final void startPreview(SurfaceHolder holder) {
        if (this.camera == null) {
            reportError(276, "startPreview error: currentCamera is null!");
        } else {
            AuthLogger.getInstance().debug("CameraDateGatherView", "startPreview");
            // With this callback mode, frames are delivered only into buffers given through
            // addCallbackBuffer, so one buffer is added here and onPreviewFrame hands it back
            // after each frame.
            this.camera.setPreviewCallbackWithBuffer((data, camera) -> this.onPreviewFrame(data, camera));
            Camera.Size previewSize = this.camera
                    .getParameters().getPreviewSize();
            // NV21 is 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes.
            this.camera.addCallbackBuffer(new byte[previewSize.width * previewSize.height
                    * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);

            try {
                this.camera.setPreviewDisplay(holder);
                this.camera.startPreview();
                if (this.cameraDateListener != null) {
                    // The listener is assumed to be a FaceFragmentCallback; any other
                    // implementation throws ClassCastException here.
                    FaceDetectHandler faceDetectHandler = ((FaceFragmentCallback) this.cameraDateListener).fragment.faceDetectHandler;
                    if (faceDetectHandler != null) {
                        if (faceDetectHandler.handler == null) {
                            AuthLogger.getInstance().debug("TuringFaceHandler", "startTimeOutForWaitFirstFrame handler == null!");
                        } else {
                            AuthLogger.getInstance().info("TuringFaceHandler", "start set event first frame time out!");
                            // message 3 fires if no preview frame arrives within 5 seconds
                            Message message = faceDetectHandler.handler.obtainMessage();
                            message.what = 3;
                            faceDetectHandler.handler.sendMessageDelayed(message, 5000L);
                        }
                    }
                }
            } catch (IOException e) {
                AuthLogger.Holder.INSTANCE.debug("CameraDateGatherView", "startPreview happen a IOException!");
                // A failure in setPreviewDisplay is reported as 277, which shows the camera error
                // text.
                reportError(277, "startPreview happen a IOException!");
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes directly, and the same values are forced as the measured size below.
        this.viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        this.center.x = this.viewWidth >> 1;
        this.center.y = this.viewHeight >> 1;
        // Radius is half the shorter side: a 1080x1440 view gives center (540, 720) and radius
        // 540.
        this.radius = this.center.x > this.center.y ? this.center.y : this.center.x;
        this.clipPath.reset();
        this.clipPath.addCircle(this.center.x, this.center.y, this.radius, Path.Direction.CCW);
        // Shrunk only after the clip circle is built, so the clip keeps the full radius: at
        // density 3, round(5.7) = 6 gives 534 while the clip stays at 540.
        this.radius -= Math.round(1.9F * this.getResources().getDisplayMetrics().density);
        this.setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    /**
     * data belongs to the camera and is handed back at the end, so anything kept past this call
     * must be a copy; holds the view's lock, as closeCamera does, so the camera is not released
     * while a frame is handled
     */
    private synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Once closeCamera has run, the frame is dropped and the buffer is not handed back.
        if (this.camera == null) {
            return;
        }

        if (this.cameraDateListener != null) {
            FaceDetectHandler faceDetectHandler = ((FaceFragmentCallback) this.cameraDateListener).fragment
                    .faceDetectHandler;
            // Without a detection handler, every step below is skipped, but the buffer is still
            // returned at the end.
            if (faceDetectHandler.handler == null) {
                AuthLogger.getInstance().debug("TuringFaceHandler", "preViewCallbackDate handler == null!");
            } else {
                // The flag makes the timeout removal and onFirstFrame run only for the first
                // frame.
                if (!faceDetectHandler.firstFrameReceived) {
                    faceDetectHandler.firstFrameReceived = true;
                    AuthLogger.getInstance().info("TuringFaceHandler", "remove first frame time out event!");
                    faceDetectHandler.handler.removeMessages(3);
                    VideoRecorder videoRecorder = faceDetectHandler.videoRecorder;
                    if (videoRecorder != null) {
                        videoRecorder.onFirstFrame();
                    }
                }

                // Preview size is read from the camera passed to the callback on every frame.
                if (camera != null) {
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    YtSDKKitFramework.getInstance().updateWithFrameData(data, previewSize.width, previewSize.height, 1);
                }

                FrameBufferPool bufferPool = FrameBufferPool.Holder.INSTANCE;
                byte[] frame;
                // Acquired under the class lock because the pool is shared across threads.
                synchronized (FrameBufferPool.class) {
                    frame = bufferPool.pool.acquire();
                }
                // An empty pool falls back to a clone; a pooled array is overwritten index by
                // index, so pooled arrays must be at least as long as the frame.
                if (frame == null) {
                    frame = data.clone();
                } else {
                    for (int i = 0; i < data.length; i++) {
                        frame[i] = data[i];
                    }
                }

                // the first 8 frames are skipped, then at most 10 frames are queued for the recorder
                VideoRecorder recorder = faceDetectHandler.videoRecorder;
                // With no usable encoder every copy goes straight back to the pool.
                if (!recorder.videoSupported) {
                    FrameBufferPool.Holder.INSTANCE.recycle(frame);
                } else {
                    int frameCount = recorder.frameCount;
                    // frameCount starts at 0 after the camera opens, so counts 0 to 7 are dropped
                    // and the ninth frame is the first one queued.
                    if (frameCount < 8) {
                        recorder.frameCount = frameCount + 1;
                        FrameBufferPool.Holder.INSTANCE.recycle(frame);
                    } else {
                        // With 10 frames already queued, the oldest is recycled before the new one
                        // is added, so the queue stays at 10.
                        if (recorder.frameQueue.size() >= 10) {
                            byte[] oldest = recorder.frameQueue.poll();
                            if (oldest != null) {
                                FrameBufferPool.Holder.INSTANCE.recycle(oldest);
                            }
                        }
                        recorder.frameQueue.add(frame);
                    }
                }
            }
        } else {
            AuthLogger.getInstance().debug("CameraDateGatherView", "start preview: cameraDateListener != null");
        }

        // Returns the buffer to the camera; without it no further frames are delivered, because
        // only one buffer was added.
        this.camera.addCallbackBuffer(data);
    }

    /**
     * runs on the preview thread via message 1; opens the first front-facing camera and
     * fits preview size, fps, focus and orientation
     */
    public static void openCamera(CameraDateGatherView previewView) {
        if(Camera.getNumberOfCameras() < 1) {
            previewView.reportError(277, "There are not camera devices found!");
        } else {
            Pair<Integer, Camera> pair = null;

            try {
                int numberOfCameras = Camera.getNumberOfCameras();
                Camera.CameraInfo info = new Camera.CameraInfo();

                // Only the first front-facing camera is taken; with no front camera pair stays
                // null and 277 is reported.
                for(int i = 0; i < numberOfCameras; ++i) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        // Camera.open throws RuntimeException when the camera is in use or
                        // unavailable; the catch below leaves pair null in that case.
                        pair = new Pair<>(i, Camera.open(i));
                        break;
                    }
                }
            } catch (RuntimeException e) {
                AuthLogger.getInstance().debug("CameraDateGatherView", "RuntimeException getDefaultFrontFacingCameraInstance: " + e.getLocalizedMessage());
            }

            if (pair == null) {
                previewView.reportError(277, "Camera get null or error !");
            } else {
                previewView.cameraId = pair.first;
                previewView.camera = pair.second;
                int rotate = YtCameraSetting.getRotate(HuiYanAuthApi.getInstance().getContext(), previewView.cameraId, 1);
                previewView.currentRotate = rotate;
                int viewWidth = previewView.viewWidth;
                int viewHeight = previewView.viewHeight;
                Camera.Parameters params = previewView.camera.getParameters();
                List<Camera.Size> allSize = params.getSupportedPreviewSizes();
                // Width is the longer side and height the shorter side, to match camera sizes,
                // which are given in landscape.
                int width = Math.max(viewWidth, viewHeight);
                int height = Math.min(viewWidth, viewHeight);
                // If the view has not been measured, both sides are 0 and screenRatio is NaN, so
                // no size passes the ratio test and the fallback picks the height closest to 0.
                double screenRatio = width / (double) height;
                List<Camera.Size> ratio43CameraSize = new ArrayList<>();
                double diff = Double.MAX_VALUE;
                Camera.Size fitSize = null;

                for (Camera.Size size : allSize) {
                    // Keeps only 4:3 and 16:9 sizes, for example 640x480 gives 0.75; if none
                    // match, all sizes stay candidates.
                    double ratio = size.height / (double) size.width;
                    if (ratio == 3.0 / 4.0) {
                        ratio43CameraSize.add(size);
                    }

                    if (ratio == (9.0 / 16.0)){
                        ratio43CameraSize.add(size);
                    }
                }

                if (ratio43CameraSize.size() != 0) {
                    allSize = ratio43CameraSize;
                }

                // Among sizes within 0.1 of the screen ratio, takes the one whose height is
                // closest to the short side: for a 1080x1920 view, 1920x1080 matches exactly while
                // 640x480 (1.33 against 1.78) is rejected.
                for (Camera.Size size : allSize) {
                    double ratio2 = size.width / (double) size.height;
                    if (!(Math.abs(ratio2 - screenRatio) > 0.1)) {
                        if (Math.abs(size.height - height) < diff) {
                            diff = Math.abs(size.height - height);
                            fitSize = size;
                        }
                    }
                }

                // No size fits the ratio, so the closest height is taken regardless of ratio.
                if (fitSize == null) {
                    diff = Double.MAX_VALUE;

                    for (Camera.Size size : allSize) {
                        if (Math.abs(size.height - height) < diff) {
                            diff = Math.abs(size.height - height);
                            fitSize = size;
                        }
                    }
                }

                try {
                    params.setPreviewSize(fitSize.width, fitSize.height);
                    // The old Camera API gives fps scaled by 1000, so 30 fps becomes the fixed
                    // range 30000 to 30000.
                    int fps = 30;
                    int fpsScale = 1000;
                    int fpsStart = fps * fpsScale;
                    int fpsEnd = fps * fpsScale;
                    params.setPreviewFpsRange(fpsStart, fpsEnd);
                    previewView.camera.setParameters(params);
                } catch (Exception ex) {
                    previewView.reportError(277, "set preview parameter size error");
                    previewView.reportError(277, "init camera error!");
                    // Returns before focus and orientation are set.
                    return;
                }

                try {
                    List<String> supportedFocusModes = params.getSupportedFocusModes();
                    // Continuous video focus is set only where supported; code 0 below is only
                    // logged and reported, and no result is sent to the fragment.
                    if (supportedFocusModes.contains("continuous-video")) {
                        params.setFocusMode("continuous-video");
                        previewView.camera.setParameters(params);
                    }
                } catch (Exception ex) {
                    previewView.reportError(0, "This phone not support AutoFocus");
                }

                Camera camera = previewView.camera;
                int cameraId = previewView.cameraId;
                if (cameraId == -1) {
                    camera.setDisplayOrientation(90);
                } else {
                    int degrees = 0;
                    switch (rotate) {
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                        default:
                            break;
                    }

                    int result;
                    Camera.CameraInfo info = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, info);
                    // The front camera is mirrored, so its angle is negated: a sensor orientation
                    // of 270 with a rotation of 0 gives (360 - 270) % 360 = 90.
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        result = (info.orientation + degrees) % 360;
                        result = (360 - result) % 360;
                    } else {
                        result = (info.orientation - degrees + 360) % 360;
                    }

                    camera.setDisplayOrientation(result);
                }

            }
        }
    }

    public final void reportError(int errorCode, String errorMsg) {
        String content = AuthErrorReporter.buildError(errorCode, errorMsg);
        AuthErrorReporter.Holder.INSTANCE.reportError("AuthCheckStage", "OpenCameraError", content);
        // Code 0 stops after the report and log; any other code also sends an error result to the
        // fragment and a localSdkError event.
        if (cameraDateListener != null) {
            if (errorCode != 0) {
                int msgId = R.string.txy_inner_error;
                // 277 gives the camera error text, 276 the text telling the user not to leave the
                // app, and any other code the inner error text.
                if (errorCode == 277) {
                    msgId = R.string.txy_get_or_init_camera_error;
                } else if (errorCode == 276) {
                    msgId = R.string.txy_do_not_change_app_in_auth;
                }
                final String message = ((FaceFragmentCallback) cameraDateListener).fragment.getString(msgId);
                CompareResult compareResult = new CompareResult();
                compareResult.setErrorMsg(message);
                compareResult.setErrorCode(errorCode);
                ((FaceFragmentCallback) cameraDateListener).fragment.onResult(compareResult);

                EventReporter.report("localSdkError", message, EventReporter.getCommonParams());
            }
        }
        AuthLogger.getInstance().debug("CameraDateGatherView", errorMsg);
    }

    /**
     * Must be a FaceFragmentCallback, because the view and CameraPreviewHandler cast it to that
     * type.
     */
    public void setCameraDateListener(CameraDateListener cameraDateListener) {
        this.cameraDateListener = cameraDateListener;
    }
}
