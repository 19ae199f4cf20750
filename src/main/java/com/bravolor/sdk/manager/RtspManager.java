/*
 * Singleton that takes decoded video frames, counts them per second, and passes each one through
 * EventBus so registered listeners get it on the main thread. While ProjectionManager has a
 * connected writer, each frame is also JPEG-compressed into its send queue. Frames of type 1 go
 * through AIDetectManager and are drawn, scaled and centred, on an attached SurfaceView. A touch
 * listener on that view turns swipes and two-finger pinches into device mode commands. A TCP
 * disconnect reported by the device manager shuts the RTSP client down.
 */
package com.bravolor.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.bravolor.sdk.entity.DeviceTcpMsg;
import com.bravolor.sdk.entity.DeviceUdpMsg;
import com.bravolor.sdk.inter.RtstListerner;
import com.bravolor.sdk.projection.manager.ProjectionManager;
import com.bravolor.sdk.rtspclient.rtsp.RtspClient;
import com.bravolor.sdk.rtspclient.rtsp.RtspClinet.Video.DataStream;
import org.xutils.common.util.LogUtil;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RtspManager implements SurfaceHolder.Callback, RtstListerner,BravolorDeviceManager.DeviceInterface {
    private static final String TAG = "RtspManager";
    /**
     * Lock shared by the double-checked creation in getInstance and by the read in getBitmap.
     */
    private static Object obj = new Object();
    private RtspClient mRtspClient;
    private Bitmap mBitmap;
    private static RtspManager rtspManager;
    private boolean isReceiving = false;
    private List<RtstListerner> mListerners = new ArrayList<>();

    /**
     * Frames counted in the current one-second window; onReceiveBitmap copies it into curFps when
     * the window ends.
     */
    private int fps;
    private int curFps;
    /**
     * Start time of the current counting window; it begins at 0, so the first frame always closes
     * a window with curFps = 0.
     */
    private long curReceivTime;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    public int getCurFps() {
        return curFps;
    }

    /**
     * Registration here is what makes eventImageMsg receive ImageMsg posts and onDisconnected
     * receive connection callbacks; the constructor is private, so getInstance is the only way to
     * build one.
     */
    private RtspManager(){
        EventBus.getDefault().register(this);
        BravolorDeviceManager.getInstance().registerDeviceInterface(this);
    }
    public void setReceiving(boolean receiving) {
        isReceiving = receiving;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public Bitmap getBitmap() {
        synchronized (obj) {
            return mBitmap;
        }
    }

    public boolean isReceiving() {
        return isReceiving;
    }

    /**
     * Runs on the main thread once for each ImageMsg that onReceiveBitmap posts, so listeners and
     * drawing happen off the thread that delivered the frame.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void eventImageMsg(ImageMsg msg){
        final Bitmap bitmap = msg.getBitmap();
        final int type = msg.getType();
        // Compression and queueing run once per frame, after the listeners. With no listeners,
        // nothing reaches the projection queue.
        if(getInstance().mListerners.size() > 0) {
            for (RtstListerner mRtstListerner : getInstance().mListerners) {
                mRtstListerner.onReceiveBitmap(bitmap,type);
            }
            if (ProjectionManager.getInstance().isMainProjectionPort()){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 50 keeps each queued projection frame small at some cost in image
                // quality.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, baos);
                ProjectionManager.getInstance().addBytesToQueue(baos.toByteArray());
            }
        }
        // Only type 1 frames are drawn; updateImage also checks DataStream.imageType before it
        // touches the surface.
        if(type == 1){
            getInstance().updateImage(bitmap);
        }
    }

    @Override
    public void onReceiveBitmap( final Bitmap bitmap, final int type) {
        LogUtil.i("============2=bitmap===========");
        getInstance().setBitmap(bitmap);
        EventBus.getDefault().post(new ImageMsg(bitmap,type));
        if(System.currentTimeMillis() - curReceivTime >= 1000){
            curFps = fps;
            fps = 0;
            curReceivTime = System.currentTimeMillis();
        }
        fps++;
    }

    /**
     * Reuses a live client (state 0 and running) by setting its data stream's disable flag to 0;
     * otherwise it takes the RtspClient singleton, attaches callbacks that only log, and starts
     * it.
     */
    public void initRtsp(Handler handler){
        if(mRtspClient != null && mRtspClient.getmState() == 0 && mRtspClient.isRunning()) {
            if(mRtspClient.getmDataStream() != null){
                mRtspClient.getmDataStream().setDisablePck(0);
            }
        }else {
            mRtspClient = RtspClient.getInstance();
            mRtspClient.setRtspClientInterface(new RtspClient.RtspClientInterface() {
                @Override
                public void onConnect() {
                    LogUtil.i("============2=bitmap===========onConnect..");
                }

                @Override
                public void disConnect() {
                    LogUtil.i("============2=bitmap===========disConnect..");
                }
            });
            mRtspClient.start();
        }
    }

    public void unregisterRtstListerner(RtstListerner listerner){
        mListerners.remove(listerner);
    }

    /**
     * Duplicates are ignored, so a listener is called once per frame, in registration order.
     */
    public void registerRtstListerner(RtstListerner listerner){
        if(!mListerners.contains(listerner)){
            mListerners.add(listerner);
        }
    }

    /**
     * Lazy creation under the obj lock with a second null check, so concurrent first calls still
     * build one instance.
     */
    public static RtspManager getInstance(){
        if(rtspManager == null){
            synchronized (obj) {
                if(rtspManager == null){
                    rtspManager = new RtspManager();
                }
            }
        }
        return rtspManager;
    }

    /**
     * Gestures fire on ACTION_UP, and only while the device is connected. One finger: the larger
     * axis of the down-to-last-move offset wins and must exceed 25 px; e.g. down at (100,100),
     * last move at (160,120) gives dx=60, dy=20, so horizontal, positive, right mode. Two fingers:
     * a spread of more than 50 px selects zoom-out and a pinch of more than 50 px selects zoom-in.
     * Returning true consumes every event, so the view keeps getting the whole gesture.
     */
    public void setVoiTouchListener(View voiView, final BravolorDeviceManager.DeviceResultInterface.DeviceCommonInterface deviceCommonInterface) {
        voiView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mPosX = event.getX();
                        mPosY = event.getY();
                        mCurPosX = mPosX;
                        mCurPosY = mPosY;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Baseline spread taken when the second finger lands; the flag makes
                        // ACTION_UP treat the gesture as a pinch and not a swipe.
                        doubleFingerDistance = getDoubleFingerDistance(event);
                        isMultiFingered = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //缩放
                        if (event.getPointerCount() != 1) {
                            // Recomputed on every move, so only the spread at the last move
                            // decides the zoom command.
                            mDifferentValue = getDoubleFingerDistance(event) - doubleFingerDistance;
                        } else {
                            mCurPosX = event.getX();
                            mCurPosY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (BravolorDeviceManager.getInstance().isConnected()) {
                            if (!isMultiFingered) {
                                float differentX = mCurPosX - mPosX;
                                float differentY = mCurPosY - mPosY;
                                if (Math.abs(differentX) > Math.abs(differentY)) {//水平移动大于垂直移动
                                    if (Math.abs(differentX) > 25) {
                                        if (differentX > 0) {
                                            Log.i("yidong", "向右" + differentX);
                                            BravolorDeviceManager.getInstance().setUltraVoiRightMode(deviceCommonInterface);
                                        } else {
                                            Log.i("yidong", "向左" + differentX);
                                            BravolorDeviceManager.getInstance().setUltraVoiLeftMode(deviceCommonInterface);
                                        }
                                    }
                                } else {
                                    if (Math.abs(differentY) > 25) {
                                        if (differentY > 0) {
                                            Log.i("yidong", "向下" + +differentY);
                                            BravolorDeviceManager.getInstance().setUltraVoiDownMode(deviceCommonInterface);
                                        } else {
                                            Log.i("yidong", "向上" + differentY);
                                            BravolorDeviceManager.getInstance().setUltraVoiUpMode(deviceCommonInterface);
                                        }
                                    }
                                }
                            } else {
                                isMultiFingered = false;
                                Log.i(TAG, "onTouch: " + mDifferentValue);
                                if (mDifferentValue > 50) {
                                    BravolorDeviceManager.getInstance().setUltraVoiZoomOutMode(deviceCommonInterface);
                                } else if (mDifferentValue < -50) {
                                    BravolorDeviceManager.getInstance().setUltraVoiZoomInMode(deviceCommonInterface);
                                }
                                mDifferentValue = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }

                return true;
            }
        });
    }

    /**
     * Gesture state shared by the touch listener: the down point, the last one-finger position,
     * the two-finger baseline and the latest change from that baseline.
     */
    private float mPosX,mPosY,mCurPosX,mCurPosY,doubleFingerDistance,mDifferentValue;
    private boolean isMultiFingered = false;

    /**
     * Must be called before frames can be drawn, since updateImage skips drawing while
     * mSurfaceView is null; it also attaches the swipe and pinch listener to the same view.
     */
    public void setSurfaceView(SurfaceView surfaceView, BravolorDeviceManager.DeviceResultInterface.DeviceCommonInterface deviceCommonInterface){
        mSurfaceView = surfaceView;
        mSurfaceHolder = this.mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        setVoiTouchListener(mSurfaceView,deviceCommonInterface);
    }

    /**
     * Synchronized so two callers cannot interleave lockCanvas and unlockCanvasAndPost on the same
     * holder.
     */
    synchronized public void updateImage(Bitmap bitmap) {
        Bitmap aiBitmap = AIDetectManager.getInstance().detect(bitmap);
        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        if ((mSurfaceView != null) && (DataStream.imageType == 1)) {
            // lockCanvas can return null when the surface is not ready; that frame is then
            // skipped.
            Canvas aimCanvas = mSurfaceHolder.lockCanvas();
            if (aimCanvas != null) {
                // Fits the bitmap to the canvas width and centres it vertically. Example: canvas
                // 1080x1920, bitmap 640x480: scale 1.6875, drawn height 810, so it is shifted down
                // (1920-810)/2 = 555 px.
                float zoomScale = aimCanvas.getWidth() / (float) aiBitmap.getWidth();
                matrix.setScale(zoomScale, zoomScale);
                matrix.postTranslate(0, (aimCanvas.getHeight() - aiBitmap.getHeight() * zoomScale) / 2);
                aimCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
                aimCanvas.drawBitmap(aiBitmap, matrix, paint);
                mSurfaceHolder.unlockCanvasAndPost(aimCanvas);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Wipes the surface by drawing with the CLEAR transfer mode, which sets every pixel to
     * transparent.
     */
    private void clearScrean(){
        Canvas aimCanvas = mSurfaceHolder.lockCanvas();
        if (aimCanvas!=null) {
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            aimCanvas.drawPaint(p);
            mSurfaceHolder.unlockCanvasAndPost(aimCanvas);
        }
    }

    /**
     * Sends the sleep command with a result callback that ignores the result, then drops every
     * frame listener.
     */
    public void destory(){
        BravolorDeviceManager.getInstance().setUltraSleepMode(new BravolorDeviceManager.DeviceResultInterface.DeviceCommonInterface() {
            @Override
            public void result(String msg, boolean isSuccess) {

            }
        });
        mListerners.clear();
    }

    /**
     * Euclidean distance between pointers 0 and 1, so the event needs at least two pointers; e.g.
     * (0,0) and (30,40) give 50.
     */
    public static float getDoubleFingerDistance(MotionEvent event) {
        float _x = event.getX(0) - event.getX(1);
        float _y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(_x * _x + _y * _y);
    }

    public void closeRtspClient(){
        if(mRtspClient != null){
            // Setting the field to null makes the next initRtsp take its else branch and start a
            // client again.
            mRtspClient.shutdown();
            mRtspClient = null;
        }
    }
    @Override
    public void onDisconnected(int code, String msg, BravolorDeviceManager.DeviceInterface.ConnType connType) {
        // Only a TCP disconnect closes the RTSP client; other connection types leave it running.
        if(connType == BravolorDeviceManager.DeviceInterface.ConnType.TCP){
            closeRtspClient();
        }
    }

    @Override
    public void onConnected(BravolorDeviceManager.DeviceInterface.ConnType connType) {

    }

    @Override
    public void onTcpMessage(DeviceTcpMsg deviceTcpMsg) {

    }

    @Override
    public void onUdpMessage(DeviceUdpMsg deviceUdpMsg) {

    }

    /**
     * Event payload that carries a frame and its type from onReceiveBitmap to eventImageMsg across
     * EventBus.
     */
    class ImageMsg {
        private Bitmap bitmap;
        private int type;

        public ImageMsg(Bitmap bitmap, int type) {
            this.bitmap = bitmap;
            this.type = type;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }
}
