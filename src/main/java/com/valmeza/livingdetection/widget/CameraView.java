/*
 * A camera preview widget for face checks. It inflates a layout holding a preview texture, a
 * progress ring, a round mask, a face-outline overlay and a waiting spinner. It opens a camera
 * through CameraHelper and passes each camera callback on to a listener supplied by its owner.
 * initCamera must succeed first, because it creates the helper; start and stop do nothing without
 * it. When the camera opens, onCameraOpened posts adjustViewSize to the UI thread, which sizes the
 * overlays to the preview's aspect ratio and creates the animators that the face-outline and
 * waiting methods later use.
 */
package com.valmeza.livingdetection.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.hardware.camera2.CameraDevice;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valmeza.livingdetection.camera.CameraHelper;
import com.valmeza.livingdetection.camera.CameraListener;
import com.valmeza.livingdetection.util.MyLog;
import com.ifaa.esfaceauth.R;

public class CameraView extends RelativeLayout implements CameraListener {

    /**
     * Stays null until initCamera passes the camera availability check, which is why start and
     * stop test it.
     */
    private CameraHelper mCameraHelper;

    /**
     * Starts true and records the last requested outline state, so a repeated show or hide call
     * returns at once instead of restarting a fade.
     */
    private boolean mIsFaceOutLineShow = true;

    public enum OPEN_CAMERA_STATE{
        /**
         * 打开成功
         */
        SUCCESS,
        /**
         * 打开失败
         */
        FAIL,
        /**
         * 没有可用的摄像头
         */
        NO_CAMERA
    }

    /**
     * Alpha fades for the face outline, created and given 500 ms each in adjustViewSize; null
     * until the camera has opened.
     */
    private ObjectAnimator mShowFaceOutlineAni;
    private ObjectAnimator mHideFaceOutlineAni;

    /**
     * Infinite linear rotation of the spinner, also created in adjustViewSize.
     */
    private ObjectAnimator mShowCircleProgressAni;

    private boolean mIsOpenCamera;

    private ImageView mFaceOutLineView;

    /**
     * Found with the same id as mCircleProgressView, so both fields hold one view.
     */
    private CircularProgressView m_CircularProgressView;

    private RoundTextureView mCameraTextureView;
    private XCRoundImageView mWaitProgressImageView;

    private RoundMaskView mRoundMaskView;

    /**
     * 父类的相机事件监听
     */
    private CameraListener mParentCameraListener;

    private CircularProgressView mCircleProgressView;

    private Context mContext;

    /**
     * Only this constructor inflates the layout and finds the child views; every other method
     * depends on them.
     */
    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        //加载相机布局
        LayoutInflater.from(context).inflate(R.layout.camera_view_layout, this);
        mCameraTextureView = findViewById(R.id.texture_preview);
        mCircleProgressView = findViewById(R.id.m_CircularProgressView);
        mRoundMaskView = findViewById(R.id.m_roundMaskView);
        mFaceOutLineView = findViewById(R.id.face_outline_mask);
        mWaitProgressImageView = findViewById(R.id.wait_progress);
        m_CircularProgressView = findViewById(R.id.m_CircularProgressView);

        // The texture view's own LayoutParams object is changed in place, so the preview takes
        // this size as well. Example: a 1920 px tall screen gives 1280 x 640.
        ViewGroup.LayoutParams params = mCameraTextureView.getLayoutParams();
        params.width =  getResources().getDisplayMetrics().heightPixels * 2 / 3;
        params.height = (int) (0.5f*params.width);
        mCircleProgressView.setLayoutParams(params);
        mFaceOutLineView.setLayoutParams(params);
    }

    /**
     * Leaves mContext and every child view null, so the camera and animation methods need the
     * two-argument constructor.
     */
    public CameraView(Context context) {
        super(context);
    }

    /**
     * Only the ratio height / width from the preview is used. The new width is two thirds of the
     * texture view's current width. Example: the call (720, 1280) on a 1280 px wide texture gives
     * width 853 and height 1280 / 720 × 853 ≈ 1516. Every call recreates the animators and
     * replaces the old ones.
     */
    private void adjustViewSize(int width , int height ) {
        ViewGroup.LayoutParams params = mCameraTextureView.getLayoutParams();
        params.width = mCameraTextureView.getWidth() * 2 / 3;
        params.height = (int) ((float) height / (float) width * params.width);
        mCameraTextureView.setLayoutParams(params);
        mRoundMaskView.setLayoutParams(params);
        mCircleProgressView.setLayoutParams(params);
        // turnRound runs after the new size has been set on the view.
        mRoundMaskView.turnRound();
        mFaceOutLineView.setLayoutParams(params);
        mWaitProgressImageView.setLayoutParams(params);
        mWaitProgressImageView.turnRound();

        mShowFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView,"alpha",0.f,1.f);
        mHideFaceOutlineAni = ObjectAnimator.ofFloat(mFaceOutLineView,"alpha",1.f,0.f);

         mShowFaceOutlineAni.setDuration(500);
         mHideFaceOutlineAni.setDuration(500);

        mShowCircleProgressAni =  ObjectAnimator.ofFloat(mWaitProgressImageView,"rotation",0,360);
        mShowCircleProgressAni.setInterpolator(new LinearInterpolator());
        // The spinner turns without end, one full turn per second.
        mShowCircleProgressAni.setRepeatCount(ObjectAnimator.INFINITE);
        mShowCircleProgressAni.setDuration(1000);
    }
    /**
     * 初始化相机
     */
    public OPEN_CAMERA_STATE initCamera(String cameraId, CameraListener cameraListener , int rotation) {
        MyLog.debug("CameraView initCamera");
        try {
            boolean cameraCanUse = CameraHelper.isCameraCanUse(mContext, cameraId);
            MyLog.debug("cameraCanUse ： " + cameraCanUse);
            if(!cameraCanUse){
                return OPEN_CAMERA_STATE.NO_CAMERA;
            }
            // Stored before the helper is built and started, so callbacks fired by start can
            // already be forwarded.
            mParentCameraListener = cameraListener;
            // This view registers itself as the helper's listener, so it can resize its overlays
            // before the owner sees each event.
            mCameraHelper = new CameraHelper.Builder()
                    .cameraListener(this)
                    .specificCameraId(cameraId)
                    .context(mContext)
                    .previewOn(mCameraTextureView)
                    .rotation(rotation)
                    .build();
            MyLog.debug("即将打开摄像头");
            mCameraHelper.start();
            mIsOpenCamera = true;
        } catch (Exception ex) {
            return OPEN_CAMERA_STATE.FAIL;
        }
        return OPEN_CAMERA_STATE.SUCCESS;
    }

    public void setProgress(int nCurProgress, int allProgress) {

        // Passes both values straight to the progress ring.
        m_CircularProgressView.setProgress(nCurProgress , allProgress);
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, final Size previewSize, final int sensorOrientation, boolean isMirror) {
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraOpened(camera, cameraId, previewSize, sensorOrientation, isMirror);
        }
        MyLog.debug("choice Size" + previewSize.getWidth() + "," + previewSize.getHeight());
        mCameraTextureView.post(() -> {
            if (sensorOrientation % 180 == 0) {
                adjustViewSize(previewSize.getWidth(), previewSize.getHeight());
            } else {
                adjustViewSize(previewSize.getHeight(), previewSize.getWidth());
            }
        });
    }

    @Override
    public void onCameraClosed() {
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraClosed();
        }
    }

    @Override
    public void onCameraError(Exception e) {
        MyLog.error("打开摄像头失败：" + e.getMessage());
        if (mParentCameraListener != null) {
            mParentCameraListener.onCameraError(e);
        }
    }

    @Override
    public void onImageData(byte[]  bytes,int width, int height) {
        if (mParentCameraListener != null) {
            mParentCameraListener.onImageData(bytes, width , height);
        }
    }

    /**
     * Releases the helper but keeps the reference, so start calls start on that same helper again.
     */
    public void stop() {
        if (mCameraHelper != null) {
            mCameraHelper.release();
        }
    }

    public void start() {
        if (mCameraHelper != null) {
            mCameraHelper.start();
        }
    }

    /**
     * The flag changes at once, but the fade is posted to the outline view's queue. There, any
     * hide fade is ended before the 0 → 1 fade starts. A fade-in already running is left alone.
     */
    public void showFaceImage() {

        if(mIsFaceOutLineShow){
            return;
        }
        mIsFaceOutLineShow = true;
         mFaceOutLineView.post(new Runnable() {
            @Override
            public void run(){
                if(!mShowFaceOutlineAni.isRunning()){
                    mHideFaceOutlineAni.end();
                    mShowFaceOutlineAni.start();
                }
            }
        });
    }

    /**
     * Mirror of showFaceImage: any fade-in is ended, then the 1 → 0 fade starts unless it is
     * already running.
     */
    public void hideFaceImage() {

        if(!mIsFaceOutLineShow){
            return;
        }

        mIsFaceOutLineShow = false;
        mFaceOutLineView.post(new Runnable() {
            @Override
            public void run(){
                if(!mHideFaceOutlineAni.isRunning()){
                    mShowFaceOutlineAni.end();
                    mHideFaceOutlineAni.start();
                }
            }
        });
    }

    /**
     * Posted so the view becomes visible and the endless one-second rotation starts on the UI
     * thread.
     */
    public void showWaitingAni(){
        mWaitProgressImageView.post(new Runnable() {
            @Override
            public void run(){

                mWaitProgressImageView.setVisibility(VISIBLE);
                mShowCircleProgressAni.start();
            }
        });
    }
}
