/*
 * Runs on the camera preview thread and handles only message 1: it opens the camera through
 * CameraDateGatherView.openCamera and then, when a listener and a face detection handler exist,
 * wires the opened camera into detection and recording. It sets a frame listener and a weak camera
 * reference on CameraHolder, sends message 5 to the handler registered under the holder's key, and
 * schedules message 2 on the detection handler one second later. From the preview size it picks an
 * H.264 encoder and color format, configures the VideoRecorder's encoder and MP4 muxer, and
 * publishes the recorder to AuthStateManager. It then reports OpenCameraSuccess.
 */
package com.tencent.could.huiyansdk.view;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.could.huiyansdk.fragments.FaceFragment;
import com.tencent.could.huiyansdk.fragments.FaceFragmentCallback;
import com.tencent.could.huiyansdk.manager.AuthErrorReporter;
import com.tencent.could.huiyansdk.manager.AuthStateManager;
import com.tencent.could.huiyansdk.manager.VideoRecorder;
import com.tencent.could.huiyansdk.utils.AuthLogger;
import com.tencent.could.huiyansdk.utils.FaceDetectHandler;
import com.tencent.could.huiyansdk.utils.FrameCallback;
import com.tencent.turingcam.CameraHolder;
import com.tencent.turingcam.FrameListenerAdapter;
import com.tencent.turingcam.HandlerRegistry;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class CameraPreviewHandler extends Handler {
    public final CameraDateGatherView gatherView;

    public CameraPreviewHandler(final CameraDateGatherView gatherView, Looper looper) {
        super(looper);
        this.gatherView = gatherView;
    }

    @Override
    public void handleMessage(Message message) {
        // Messages other than 1 are ignored.
        if (message.what == 1) {
            CameraDateGatherView.openCamera(this.gatherView);
            if (this.gatherView.cameraDateListener != null) {
                FaceFragmentCallback callback = (FaceFragmentCallback) this.gatherView.cameraDateListener;
                FaceFragment fragment = callback.fragment;
                FaceDetectHandler faceDetectHandler = fragment.faceDetectHandler;
                if (faceDetectHandler != null) {
                    // Null when openCamera failed; the camera reference and the encoder setup are
                    // then skipped, but the frame listener and messages 5 and 2 are still sent.
                    Camera currentCamera = fragment.cameraDateGatherView.getCurrentCamera();
                    faceDetectHandler.startTime = System.currentTimeMillis();
                    FrameCallback frameCallback = new FrameCallback(faceDetectHandler);
                    // Replaces any earlier frame listener each time the camera opens.
                    CameraHolder.getInstance().frameListener = new FrameListenerAdapter(frameCallback);
                    CameraHolder cameraHolder = CameraHolder.Holder.INSTANCE;
                    if (currentCamera != null) {
                        // A WeakReference, so the holder does not keep a released camera alive.
                        cameraHolder.cameraRef = new WeakReference<>(currentCamera);
                    }

                    Message registryMessage = Message.obtain();
                    registryMessage.what = 5;
                    HandlerRegistry registry = cameraHolder.handlerRegistry;
                    String handlerKey = cameraHolder.handlerKey;
                    // If no handler is registered under the key, message 5 is dropped.
                    Handler handler = registry.handlers.get(handlerKey);
                    if (handler != null) {
                        handler.sendMessageDelayed(registryMessage, 0L);
                    }

                    Message delayedMessage = faceDetectHandler.handler.obtainMessage();
                    delayedMessage.what = 2;
                    faceDetectHandler.handler.sendMessageDelayed(delayedMessage, 1000L);

                    if (currentCamera == null) {
                        AuthLogger.getInstance().debug("TuringFaceHandler", "input camera == null!");
                    } else {
                        Camera.Size previewSize = currentCamera.getParameters().getPreviewSize();
                        VideoRecorder recorder = faceDetectHandler.videoRecorder;
                        int width = previewSize.width;
                        int height = previewSize.height;
                        recorder.width = width;
                        recorder.height = height;
                        // Resetting the count restarts the skipping of the first 8 frames in
                        // onPreviewFrame.
                        recorder.frameCount = 0;
                        // Width and height are swapped, so the video is portrait: a 640x480
                        // preview gives a format 480 wide and 640 tall.
                        MediaFormat format = MediaFormat.createVideoFormat("video/avc", height, width);

                        // find the first encoder that supports video/avc
                        int codecCount = MediaCodecList.getCodecCount();
                        MediaCodecInfo codecInfo = null;
                        // The loop stops at the first encoder that lists video/avc.
                        for (int i = 0; i < codecCount && codecInfo == null; i++) {
                            MediaCodecInfo candidate = MediaCodecList.getCodecInfoAt(i);
                            if (candidate.isEncoder()) {
                                String[] supportedTypes = candidate.getSupportedTypes();
                                boolean found = false;
                                for (int j = 0; j < supportedTypes.length && !found; j++) {
                                    if (supportedTypes[j].equals("video/avc")) {
                                        AuthLogger.getInstance().info("VideoRecorderManager", "found, video/avc");
                                        found = true;
                                    }
                                }
                                if (found) {
                                    codecInfo = candidate;
                                }
                            }
                        }

                        // YUV420 semi-planar or planar; -1: neither is supported
                        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
                        if (codecInfo != null) {
                            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType("video/avc");
                            // Semi-planar is preferred; planar is kept only when semi-planar is
                            // missing and planar is listed.
                            if (recorder.isColorFormatSupported(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar, capabilities.colorFormats)) {
                                colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                            } else if (!recorder.isColorFormatSupported(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar, capabilities.colorFormats)) {
                                colorFormat = -1;
                            }
                        } else {
                            colorFormat = -1;
                        }
                        recorder.colorFormat = colorFormat;

                        // With no color format, onPreviewFrame returns every frame to the pool
                        // instead of queueing it.
                        if (colorFormat == -1) {
                            recorder.videoSupported = false;
                            AuthLogger.getInstance().debug("VideoRecorderManager", "this phone not support video!");
                        } else {
                            recorder.lock = new Object();
                            recorder.videoSupported = true;
                            AuthLogger.getInstance().debug("VideoRecorderManager", "colorFormat: " + recorder.colorFormat);
                            format.setInteger("color-format", recorder.colorFormat);
                            format.setInteger("frame-rate", 30);
                            // Bitrate is width*height*2 bits per second, so a 640x480 preview
                            // gives 614400.
                            format.setInteger("bitrate", recorder.width * recorder.height * 2);
                            // Asks for one key frame every second.
                            format.setInteger("i-frame-interval", 1);
                            try {
                                recorder.encoder = MediaCodec.createEncoderByType("video/avc");
                                recorder.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                                recorder.encoder.start();
                                // The muxer writes to temp.mp4; the path for temp_tmp.mp4 is only
                                // stored on the recorder here.
                                recorder.outputPath = recorder.getFilePath("temp.mp4");
                                recorder.tempOutputPath = recorder.getFilePath("temp_tmp.mp4");
                                recorder.muxer = new MediaMuxer(recorder.outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                            } catch (IOException e) {
                                AuthLogger.Holder.INSTANCE.debug("VideoRecorderManager", "init error! e: " + e.getMessage());
                            }
                        }
                    }

                    // Makes this recorder reachable through AuthStateManager.
                    AuthStateManager.Holder.INSTANCE.videoRecorder = callback.fragment.faceDetectHandler.videoRecorder;
                }

                AuthErrorReporter.Holder.INSTANCE.reportError("AuthCheckStage", "OpenCameraSuccess", "");
            }
        }

    }
}
