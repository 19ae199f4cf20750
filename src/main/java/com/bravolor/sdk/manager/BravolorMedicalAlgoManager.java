/*
 * Drives the imaging device through the USL instance and turns its output into display bitmaps:
 * deelModeImageData reads the current imaging state, draws into preallocated bitmaps, adds cached
 * rulers, focus markers, a time scale and a color bar, and posts the result as a Msg on the
 * default EventBus. eventMainUI receives every Msg on the main thread and either hands the bitmap
 * to the AlgoResultInterface registered for its MODE or runs a parameter callback. Each parameter
 * or key change runs on a fresh ExeThread, calls the USL adapt functions, rebuilds affected
 * overlays through checkParamSyncValue and posts its result back the same way. The processingImage
 * flag, set by level and key changes and cleared when their result reaches the main thread, pauses
 * frame composition meanwhile; drawing also waits for isInitDevice, which initImageDevice sets.
 * loadLibrary runs a full overlay sync right after the USL Open call, and until some sync has run
 * the overlay fields are null.
 */
package com.bravolor.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.bravolor.sdk.R;
import com.bravolor.sdk.common.MediacaPattern;
import com.bravolor.sdk.common.Parameters;
import com.bravolor.sdk.entity.ModeParameterValue;
import com.bravolor.sdk.service.MedicalAlgoThreads;
import com.bravolor.sdk.service.Q1RfDeviceImageDataTcpService;
import com.bravolor.sdk.util.BitmapUtil;
import com.bravolor.sdk.util.ImageAlgoUtil;
import com.bravolor.sdk.util.ThreadUtils;
import org.xutils.common.util.LogUtil;
import org.xutils.x;
import com.bravolor.sproutcameramedical.USL;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One shared instance is reached through getInstance; because the constructor registers it with
 * the default EventBus, eventMainUI receives every Msg that any method here posts.
 */
public class BravolorMedicalAlgoManager {
    /**
     * Worker created by startAlgoService with a reference to this manager; unregisterModeImageData
     * calls destory on it once no listener is left.
     */
    private MedicalAlgoThreads medicalAlgoThreads;
    /**
     * Created by connectQ1DeviceImageDataTcp; the listener, FPS and close methods act on it only
     * while isRunning reports true.
     */
    private Q1RfDeviceImageDataTcpService q1DeviceImageDataTcpService;

    /**
     * Q1 产品型号
     */
    public static final String PRODUCT_MODE_Q1 = "Q10000";
    /**
     * Q2 产品型号
     */
    public static final String PRODUCT_MODE_Q2 = "Q20000";


    /**
     * Runs once, from getInstance: registers for EventBus delivery, then loads the raw volume file
     * from external storage into rawBytes.
     */
    public BravolorMedicalAlgoManager() {
        EventBus.getDefault().register(this);
        String filename = Environment.getExternalStorageDirectory().getAbsolutePath() + "/odsmarvoto/raw";
        filename = filename + "/volume1_005.raw";
        File f = new File(filename);
        // File.length returns 0 for a missing file, so rawBytes then has length 0 and the
        // FileNotFoundException below is only printed; the length is cast to int, so rawBytes is
        // sized by the low 32 bits.
        int FS = (int) f.length();
        Log.d("aa", String.format("FileSize=%d byte", FS));
        rawBytes = new byte[FS];
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
            in.read(rawBytes, 0, rawBytes.length);
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Number of frames with a positive draw result in the last completed window of at least one
     * second, as counted at the end of deelModeImageData.
     */
    public int getCurFps() {
        return curFps;
    }

    /**
     * Draw targets the USL calls fill in place and that are reused every frame: bitmapB is the
     * 640x480 B frame, and bitmapM and bitmapBM are the 640x240 trace and 320x240 B sector of M
     * mode.
     */
    private Bitmap bitmapB = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapM = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapBM = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    /**
     * bitmapLB and bitmapRB keep the latest composed left and right halves of the dual-B layout,
     * so a frame that redraws one side is joined with the stored other side.
     */
    private Bitmap bitmapLB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapRB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
    /**
     * Shared 300x480 draw target for both dual-B modes; each frame overwrites it before the active
     * half is composed from it.
     */
    private Bitmap bitmapTB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapBlackTB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
    /**
     * 640x480 target for display format 2 of the volume modes and also the bitmap posted to
     * MODE.FD listeners at the end of every deelModeImageData call that gets that far.
     */
    private Bitmap bitmapFD = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
    /**
     * The four 320x240 volume views filled together by FourDDrawBitmaps in display formats 0 and
     * 1.
     */
    private Bitmap bitmapRX = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapRY = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapRZ = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapRD = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private Bitmap bitmapBlackFD = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    private static BravolorMedicalAlgoManager bravolorMediaAlgoManager;
    /**
     * Lock object for the second null check in getInstance.
     */
    private static Object obj = new Object();

    /**
     * Ruler values kept as the text the USL instance returns; checkParamSyncValue refreshes all
     * three together on a Depth or HAR sync and parses them with Float.parseFloat when building
     * overlays.
     */
    String depthHeight = "";
    String depthCenter = "";
    String startY = "";
    /**
     * Tint and gray-map levels last read by initColorBar and used to build colorBar.
     */
    private int tintLeve = 0;
    private int grayLeve = 0;
    /**
     * fps counts successful draws in the current window, curReceivTime marks when that window
     * began, and curFps holds the count of the last finished window.
     */
    private int fps;
    private long curReceivTime;
    private int curFps;
    public long odsReceivTime = 0;
    /**
     * Set from the result of initImageDevice and cleared by disConnectImageDevice;
     * deelModeImageData composes frames only while it is true.
     */
    private boolean isInitDevice = false;
    /**
     * True from the start of a level change or key trigger until its result Msg is handled in
     * eventMainUI; while true, deelModeImageData skips composition.
     */
    private boolean processingImage = false;

    public boolean isInitDevice() {
        return isInitDevice;
    }

    public void setInitDevice(boolean initDevice) {
        isInitDevice = initDevice;
    }

    /**
     * 实例化对象
     */
    public static BravolorMedicalAlgoManager getInstance() {
        // Builds the instance lazily; the second null check inside the lock keeps two threads that
        // both passed the first check from constructing two instances.
        if (bravolorMediaAlgoManager == null) {
            synchronized (obj) {
                if (bravolorMediaAlgoManager == null) {
                    bravolorMediaAlgoManager = new BravolorMedicalAlgoManager();
                }
            }
        }
        return bravolorMediaAlgoManager;
    }


    /**
     * Runs one sync for each of the four parameters, which together rebuild every cached overlay:
     * Depth covers the rulers and focus markers, Tint the color bar, Speed the time scale and
     * FocusPos the focus markers again.
     */
    private void initParamData() {
        //修改影响深度的参数值
        checkParamSyncValue(MediacaPattern.PatternParameter.Depth.name());
        //相邻的线的颜色色阶调整。
        checkParamSyncValue(MediacaPattern.PatternParameter.Tint.name());
        //档位决定移速。
        checkParamSyncValue(MediacaPattern.PatternParameter.Speed.name());
        //改变参数值，调整焦点的深度
        checkParamSyncValue(MediacaPattern.PatternParameter.FocusPos.name());
    }


    /**
     * Gives the dual-B halves and the volume targets fresh blank bitmaps; bitmapB, bitmapM,
     * bitmapBM and bitmapTB are not replaced here.
     */
    private void intiBitmap() {
        bitmapRB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
        bitmapLB = Bitmap.createBitmap(300, 480, Bitmap.Config.ARGB_8888);
        bitmapFD = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmapRX = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmapRY = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmapRZ = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmapRD = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
    }


    /**
     * Compares the name case-insensitively against several groups, so one name can rebuild more
     * than one overlay: Depth hits the ruler and focus branches, HAR hits the ruler and color bar
     * branches, Tint and GrayMap only the color bar, Speed only the time scale; any other name
     * changes nothing.
     */
    private void checkParamSyncValue(String paramName) {
        if (paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.Depth.name()) || paramName.equalsIgnoreCase("HAR")) {
            //标尺起始点的Y坐标值
            startY = getRulerStartY("FUN");
            //获取成像深度
            depthHeight = getDepthHeight("FUN");
            //获取深度中心
            depthCenter = getDepthCenter("FUN");

            initDepthBitmap();
        }

        if (paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.Tint.name()) || paramName.equalsIgnoreCase("HAR") || paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.GrayMap.name())) {
            initColorBar();
        }

        if (paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.Speed.name())) {
            //M-Mode 每水平格像素所代表的时间
            timeBitmap = ImageAlgoUtil.setTimeScale(640, 16, Float.parseFloat(getModeParamValue("FUNM", MediacaPattern.PatternParameter.TimePerHPixel.name())));
        }

        if (paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.FocusPos.name()) || paramName.equalsIgnoreCase(MediacaPattern.PatternParameter.Depth.name())) {
            // The unit suffix is stripped before parsing, so a value such as 3.5cm becomes 3.5; on
            // a FocusPos-only sync the startY, depthHeight and depthCenter used here are those
            // cached by the latest Depth or HAR sync.
            String focusPos = getModeParamValue("FUN", MediacaPattern.PatternParameter.FocusPos.name()).replace("cm", "");
            // Both depth values are divided by 10 before use, so a depth height of 150 is passed
            // as 15.0; the right-side marker serves the B, right dual-B and 3D-pre frames, and the
            // left-side one serves the left dual-B frame.
            focusPositionBitmap = ImageAlgoUtil.setFocusPosition(32, 480, Float.parseFloat(startY), Float.parseFloat(focusPos), (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
            focusLeftPositionBitmap = ImageAlgoUtil.setLeftFocusPosition(32, 480, Float.parseFloat(startY), Float.parseFloat(focusPos), (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
        }
    }

    /**
     * Reads both levels through getModeParamLeve on FUN, so harmonic mode maps to HAR, builds the
     * 256-entry color table with getColorBar and turns it into the colorBar bitmap.
     */
    private void initColorBar() {
        tintLeve = getModeParamLeve("FUN", MediacaPattern.PatternParameter.Tint.name());
        grayLeve = getModeParamLeve("FUN", MediacaPattern.PatternParameter.GrayMap.name());
        colorBar = ImageAlgoUtil.getColorBar(getColorBar(tintLeve, grayLeve));
    }

    /**
     * Keeps at most one running worker: a new one is created and handed to ThreadUtils only when
     * there is none or the previous one no longer reports running.
     */
    private void startAlgoService() {
        if (medicalAlgoThreads == null || !medicalAlgoThreads.isRunning()) {
            medicalAlgoThreads = new MedicalAlgoThreads(this);
            ThreadUtils.execute(medicalAlgoThreads);
        }
    }

    /**
     * One listener per MODE; a second registration for the same mode replaces the first. The
     * concurrent map lets the main thread in eventMainUI and the drawing code read it while
     * callers register or unregister.
     */
    private ConcurrentHashMap<MODE, AlgoResultInterface> interfaceHashMap = new ConcurrentHashMap<MODE, AlgoResultInterface>();

    public void registerModeImageData(MODE mode, AlgoResultInterface algoResultInterface) {
        interfaceHashMap.put(mode, algoResultInterface);
    }

    /**
     * Open must come first because initParamData queries parameter values through the same USL
     * instance.
     */
    public void loadLibrary(String netWorkAddress) {
        //加库
        USL.getUslInstance().Open(netWorkAddress);
        //同步界面相关的参数
        initParamData();
    }

    /**
     * Once the last listener is removed the worker is told to stop; a later startAlgoService call
     * then sees it not running and starts a new one.
     */
    public void unregisterModeImageData(MODE mode) {
        if (interfaceHashMap.containsKey(mode)) {
            interfaceHashMap.remove(mode);
        }

        if (interfaceHashMap.isEmpty()) {
            if (medicalAlgoThreads != null) {
                medicalAlgoThreads.destory();
            }
        }
    }

    /**
     * Builds four rulers from the cached values: 240-high top and bottom rulers for M mode, the
     * bottom one starting at 0 instead of startY, a 480-high left-side ruler for the left dual-B
     * half, selected by the false first argument, and a 480-high right-side one for the other
     * full-height frames.
     */
    private void initDepthBitmap() {
        depthMTop = ImageAlgoUtil.setScaleView(true, 64, 240, Float.parseFloat(startY), (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
        depthMBom = ImageAlgoUtil.setScaleView(true, 64, 240, 0, (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
        depthLB = ImageAlgoUtil.setScaleView(false, 64, 480, Float.parseFloat(startY), (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
        depthB = ImageAlgoUtil.setScaleView(true, 64, 480, Float.parseFloat(startY), (Float.parseFloat(depthHeight) / 10), Float.parseFloat(depthCenter) / 10);
        // The freeze and live icons are decoded from the app resources through the xUtils
        // application context again on every Depth or HAR sync.
        freezzIcon=BitmapFactory.decodeResource(x.app().getResources(), R.drawable.freeze);
        liveIcon=BitmapFactory.decodeResource(x.app().getResources(), R.drawable.live);
    }

    Bitmap depthMTop = null;
    Bitmap depthMBom = null;
    Bitmap depthB = null;
    Bitmap depthLB = null;
    Bitmap colorBar = null;
    Bitmap timeBitmap = null;
    //聚焦焦点坐标
    Bitmap focusPositionBitmap = null;

    Bitmap focusLeftPositionBitmap = null;

    Bitmap freezzIcon = null;
    Bitmap liveIcon = null;
    /**
     * Composite of the current call; it is set to null at the end of deelModeImageData, so no
     * frame is carried across calls through it.
     */
    Bitmap temp=null;
    /**
     * Set from the USL imaging state on every composed frame and also by the mode-key callbacks;
     * it selects the composition branch below.
     */
    MODE curMode = MODE.B;

    /**
     * Does nothing unless a MODE.B listener is registered; then it reads the freeze state, maps
     * the imaging state to curMode, composes one frame if allowed, posts it, and updates the FPS
     * count. A MODE.FD listener gets bitmapFD afterwards unless an earlier return skipped that
     * step.
     */
    public void deelModeImageData() {
        if (interfaceHashMap.containsKey(MODE.B)) {
            //判断实时数据是否冰冻
            boolean isUnFreeze = isUnFreeze();
            // While frozen the call sleeps 100 ms and returns, which skips the FPS update, the FD
            // post and the garbage-collection request.
            if (!isUnFreeze) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            }
            int result = 0;
            int modeEnum = USL.getUslInstance().GetImgingStateEnum();
            // Imaging states without a case leave curMode at its previous value; both 19 and 22
            // map to TD.
            switch (modeEnum) {
                //B模式
                case 1:
                    curMode = MODE.B;
                    break;
                case 3: //M模式
                    curMode = MODE.M;
                    break;
                case 24://4D
                    curMode = MODE.FD;
                    break;
                case 18://3Dpre
                    curMode = MODE.FDPRE;
                    break;
                case 11://左右模式
                    curMode = MODE.LTB;
                    break;
                case 12://右左模式
                    curMode = MODE.RTB;
                    break;
                case 19:
                    curMode = MODE.TD;
                    break;
                case 22://上下模式
                    curMode = MODE.TD;
                    break;
            }
            LogUtil.i("===display_mode====" + curMode.name() + " modeEnum=" + modeEnum + " isInitDevice:" + isInitDevice + " processingImage:" + processingImage + " isUnFreeze:" + isUnFreeze);
            //开启图像处理
            if (!processingImage && isInitDevice && isUnFreeze) {
                //M-Mode时
                if (curMode == MODE.M) {
                    // Only the B draw result is kept in result; the M trace is drawn separately.
                    // Each half gets its ruler, the halves are stacked, then the time scale is
                    // added, and the three intermediates are recycled because only temp is kept.
                    result = USL.getUslInstance().BDrawBitmap(bitmapBM);
                    //M 图像绘制
                    USL.getUslInstance().MDrawBitmap(bitmapM);
                    Bitmap temp_topBitmap = BitmapUtil.addDepthBitmap(bitmapBM, depthMTop);
                    //图像下半部分绘制
                    Bitmap temp_bomBitmap = BitmapUtil.addDepthBitmap(bitmapM, depthMBom);
                    Bitmap temp_bitmap = BitmapUtil.addPortrait2Bitmap(temp_topBitmap, temp_bomBitmap);
                    temp = BitmapUtil.addTimePerHPortrait2Bitmap(temp_bitmap, timeBitmap);

                    //清除固定内存
                    if (!temp_topBitmap.isRecycled()) {
                        temp_topBitmap.recycle();
                    }
                    if (!temp_bomBitmap.isRecycled()) {
                        temp_bomBitmap.recycle();
                    }
                    if (!temp_bitmap.isRecycled()) {
                        temp_bitmap.recycle();
                    }

                } else if (curMode == MODE.LTB) {//左右模式
                    // Only the left half is redrawn, with the left ruler and then the left focus
                    // marker; bitmapRB still holds the last right-side frame, so the pair shows
                    // the live left side next to it.
                    result = USL.getUslInstance().BDrawBitmap(bitmapTB);
                    bitmapLB = BitmapUtil.addLeftDepthBitmap(BitmapUtil.addLeftDepthBitmap(bitmapTB, depthLB), focusLeftPositionBitmap);
                    temp = BitmapUtil.addLandscape2Bitmap(bitmapLB, bitmapRB);
                } else if (curMode == MODE.RTB) {//右左模式
                    result = USL.getUslInstance().BDrawBitmap(bitmapTB);
                    // Mirror of the left case: the right half gets the right ruler and focus
                    // marker and is joined with the stored left half.
                    bitmapRB = BitmapUtil.addDepthBitmap(BitmapUtil.addDepthBitmap(bitmapTB, depthB), focusPositionBitmap);
                    temp = BitmapUtil.addLandscape2Bitmap(bitmapLB, bitmapRB);
                } else if (curMode == MODE.FD || curMode == MODE.TD) {//4D
                    if (OdsAlgolManager.getInstance().isSupportOdsAlgo()) {
                        // Fills the 8,192,000-byte rawData buffer and copies only the returned
                        // number of bytes; sizes of 100 or less are dropped. The return below
                        // skips the color bar, FPS count, FD post and garbage-collection request.
                        int size = USL.GetODSVolumeData(rawData, rawData.length);
                        LogUtil.i("=====================deel GetRawVolumeData=" + size);
                        if (size > 100) {
                            byte[] data = new byte[size];
                            System.arraycopy(rawData, 0, data, 0, size);
                            OdsAlgolManager.getInstance().drawBitmap(data);
                        }
                        return;
                    }
                    // Format 0 joins RX with RY and RZ with RD and stacks the two rows, format 1
                    // shows RX beside RD, and format 2 shows the 640x480 center view as is. Any
                    // other value leaves temp null, and the Msg then carries neither bitmap nor
                    // callback, so eventMainUI ignores it.
                    int dispFormat = getModeParamLeve("V", "Volume_DispFormat");
                    switch (dispFormat) {
                        case 0:
                            result = USL.getUslInstance().FourDDrawBitmaps(bitmapRD, bitmapRX, bitmapRY, bitmapRZ);
                            Bitmap bottomBitmap = BitmapUtil.addLandscape2Bitmap(bitmapRX, bitmapRY);
                            Bitmap topBitmap = BitmapUtil.addLandscape2Bitmap(bitmapRZ, bitmapRD);
                            temp = BitmapUtil.addTimePerHPortrait2Bitmap(bottomBitmap, topBitmap);
                            break;
                        case 1:
                            //xoy
                            result = USL.getUslInstance().FourDDrawBitmaps(bitmapRD, bitmapRX, bitmapRY, bitmapRZ);
                            temp = BitmapUtil.addLandscape2Bitmap(bitmapRX, bitmapRD);
                            break;
                        case 2:
                            //center
                            result = USL.getUslInstance().FourDDrawBitmaps(bitmapFD, bitmapRX, bitmapRY, bitmapRZ);
                            temp = bitmapFD;
                            break;
                    }
                } else if (curMode == MODE.FDPRE) {//3Dpre
                    result = USL.getUslInstance().BDrawBitmap(bitmapB);
                    // The sample overlay is drawn fresh from the ROI fan parameters on each frame,
                    // at the 640x480 frame size, after the ruler and focus marker are added.
                    Bitmap bitmapSample = ImageAlgoUtil.setSampleView(640, 480, getRoiFanPara());
                    Bitmap temp_depthBitmap = BitmapUtil.addDepthBitmap(bitmapB, depthB);
                    Bitmap temp_bitmap = BitmapUtil.addDepthBitmap(temp_depthBitmap, focusPositionBitmap);
                    temp = BitmapUtil.addSampleBitmap(temp_bitmap, bitmapSample);
                    if (!bitmapSample.isRecycled()) {
                        bitmapSample.recycle();
                    }

                    if (!temp_depthBitmap.isRecycled()) {
                        temp_depthBitmap.recycle();
                    }

                    if (!temp_bitmap.isRecycled()) {
                        temp_bitmap.recycle();
                    }
                } else {
                    // Covers MODE.B and any curMode not matched above: the B frame with the
                    // right-side ruler and the focus marker.
                    result = USL.getUslInstance().BDrawBitmap(bitmapB);
                    Bitmap temp_bitmap = BitmapUtil.addDepthBitmap(bitmapB, depthB);
                    temp = BitmapUtil.addDepthBitmap(temp_bitmap, focusPositionBitmap);
                    if (!temp_bitmap.isRecycled()) {
                        temp_bitmap.recycle();
                    }
                }
                // Non-volume frames get the color bar joined on the right, and temp is recycled
                // because the Msg carries the joined bitmap. Volume frames are posted unchanged;
                // in format 2 temp is bitmapFD itself, which is drawn into again on the next
                // frame.
                if (curMode != MODE.FD && curMode != MODE.TD) {
                    Msg msg = new Msg(BitmapUtil.addLandscape2Bitmap(temp, colorBar), MODE.B);
                    if (!temp.isRecycled()) {
                        temp.recycle();
                    }
                    EventBus.getDefault().post(msg);
                } else {
                    Msg msg = new Msg(temp, MODE.B);
                    EventBus.getDefault().post(msg);
                }
            }
            LogUtil.i("=====================deel image=ret=" + result);

            //计算FPS
            if (System.currentTimeMillis() - curReceivTime >= 1000) {
                curFps = fps;
                fps = 0;
                curReceivTime = System.currentTimeMillis();
            }

            if (result > 0) {
                fps++;
            }
        }


        //4D 模式图像回调
        if (interfaceHashMap.containsKey(MODE.FD)) {
            Msg msg = new Msg(bitmapFD, MODE.FD);
            EventBus.getDefault().post(msg);
        }
        // temp is cleared after the garbage-collection request so the next call starts without a
        // composite.
        System.gc();
        temp=null;
    }


    public void connectQ1DeviceImageDataTcp() {
        // Connects to port 6768 at the device IP from the device manager; while a service is
        // already running, the call does nothing.
        if (q1DeviceImageDataTcpService == null || !q1DeviceImageDataTcpService.isRunning()) {
            q1DeviceImageDataTcpService = new Q1RfDeviceImageDataTcpService(BravolorDeviceManager.getInstance().getDeviceIp(), 6768, this);
            ThreadUtils.execute(q1DeviceImageDataTcpService);
        }
    }


    public void setDataReceivListener(Q1RfDeviceImageDataTcpService.DataReceivListener listener) {
        // A listener set before the service is running is not stored anywhere and has no effect.
        if (q1DeviceImageDataTcpService != null && q1DeviceImageDataTcpService.isRunning()) {
            q1DeviceImageDataTcpService.setDataReceivListener(listener);
        }
    }

    public void setRealRfDataReceivListener(Q1RfDeviceImageDataTcpService.DataReceivListener listener) {
        if (q1DeviceImageDataTcpService != null && q1DeviceImageDataTcpService.isRunning()) {
            q1DeviceImageDataTcpService.setRealRfDataReceivListener(listener);
        }
    }

    /**
     * RF 数据接收FPS
     */
    public int getCurReceiveFps() {
        // Returns 0 whenever no service exists or it has stopped.
        if (q1DeviceImageDataTcpService != null && q1DeviceImageDataTcpService.isRunning()) {
            return q1DeviceImageDataTcpService.getCurFps();
        } else
            return 0;
    }

    public void disConnectQ1DeviceImageDataTcp() {
        if (q1DeviceImageDataTcpService != null && q1DeviceImageDataTcpService.isRunning()) {
            q1DeviceImageDataTcpService.close();
        }
    }


    /**
     * EventBus delivers every Msg here on the main thread. Frame messages go to the listener for
     * their mode and are dropped if none is registered; result messages run their callback and
     * then clear processingImage, so frame composition resumes after the callback of any level or
     * key change.
     */
    @Subscribe(threadMode = ThreadMode.MainThread)
    public void eventMainUI(Msg msg) {
        if (msg.getBitmap() != null) {
            if (interfaceHashMap.containsKey(msg.getMode()))
                interfaceHashMap.get(msg.getMode()).resultModeImage(msg.getBitmap());
        } else if (msg.getExecuteResultInterface() != null) {
            msg.getExecuteResultInterface().onExecuteResult(msg.isResult(), msg.getParamName());
            processingImage = false;
        }
    }

    /**
     * For each of the 256 output entries, the gray map gives an index into the tint map, whose
     * color text has 0x replaced by # so Color.parseColor accepts it. If grayMap[10] were "12" and
     * tintMap[12] "0xFF808080", entry 10 would be opaque mid gray. The gray map needs at least 256
     * entries and values within the tint map.
     */
    public int[] getColorBar(int tintLeve, int grayLeve) {
        String[] tintMap = Parameters.getTintMap(tintLeve);
        String[] grayMap = Parameters.getGrayMap(grayLeve);
        int[] colorGray = new int[256];
        for (int i = 0; i < colorGray.length; i++) {
            int gray = Integer.parseInt(grayMap[i]);
            int color = Color.parseColor(tintMap[gray].replace("0x", "#"));
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            colorGray[i] = Color.argb(Color.alpha(color), r, g, b);
        }
        return colorGray;
    }


    /**
     * Steps the parameter by one in the given direction. The mode is mapped on the caller thread,
     * the device call runs on a new ExeThread, and a result Msg is always posted, so the callback
     * runs on the main thread even when the device is disconnected.
     */
    public void setModeParamValue(String mode, String paramName, ORDER order, ExecuteResultInterface executeResultInterface) {
        mode = checkModeStatus(mode);
        ExeThread exeThread = new ExeThread(mode, paramName, order, new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {

                boolean result = false;
                if (BravolorDeviceManager.getInstance().isConnected()) {
                    int ret = 0;
                    if (exeThread.order == ORDER.DEC) {
                        ret = USL.getUslInstance().AdaptDec(exeThread.mode, exeThread.paramName, 0x01);
                    } else {
                        ret = USL.getUslInstance().AdaptInc(exeThread.mode, exeThread.paramName, 0x01);
                    }
                    // The overlays are rebuilt after every attempted step, whatever the device
                    // returned; only a return of 1 counts as success.
                    checkParamSyncValue(exeThread.paramName);
                    if (ret == 1) {
                        result = true;
                    }
                }
                LogUtil.i("==============setModeParamValue=mode" + exeThread.mode + "==paramName=" + exeThread.paramName + "==result=" + result);
                Msg msg = new Msg(result, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();
    }

    /**
     * Sets processingImage before starting the thread, so frame composition pauses until the
     * result Msg reaches eventMainUI.
     */
    public void setModeParamValue(String mode, String paramName, int leve, ExecuteResultInterface executeResultInterface) {
        mode = checkModeStatus(mode);
        processingImage = true;
        ExeThread exeThread = new ExeThread(mode, paramName, leve, new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {
                boolean result = false;
                if (BravolorDeviceManager.getInstance().isConnected()) {
                    // Only a return of 1 counts as success; overlays are resynced after any
                    // attempt made while connected.
                    int ret = USL.getUslInstance().AdaptSetLevel(exeThread.mode, exeThread.paramName, exeThread.leve);
                    checkParamSyncValue(exeThread.paramName);
                    if (ret == 1) {
                        result = true;
                    }
                }
                LogUtil.i("==============setModeParamValue=mode" + exeThread.mode + "==paramName=" + exeThread.paramName + "==result=" + result);
                Msg msg = new Msg(result, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();
    }

    /**
     * Level and value reads go through checkModeStatus, so FUN and FUNM requests are answered from
     * HAR or HARM while harmonic imaging is on.
     */
    public int getModeParamLeve(String mode, String paramName) {
        mode = checkModeStatus(mode);
        return USL.getUslInstance().AdaptGetLevel(mode, paramName);
    }

    public String getModeParamValue(String mode, String paramName) {
        mode = checkModeStatus(mode);
        return USL.getUslInstance().AdaptValue(mode, paramName);
    }

    /**
     * Queries the GEN Har level once per matching mode; a level of 1 maps FUN to HAR and FUNM to
     * HARM, and every other mode passes through. The nested getModeParamLeve call maps GEN, which
     * matches neither test, so the lookup does not recurse further.
     */
    private String checkModeStatus(String mode) {
        //如果是FUN模式
        if ("FUN".equalsIgnoreCase(mode) && getModeParamLeve("GEN", "Har") == 1) {
            mode = "HAR";
        }
        if ("FUNM".equalsIgnoreCase(mode) && getModeParamLeve("GEN", "Har") == 1) {
            mode = "HARM";
        }
        return mode;
    }

    /**
     * Finds the value's position in the comma-separated option list, compared case-insensitively,
     * and applies it as a level: with a list "Low,Mid,High" and value "mid" the index is 1. The
     * level call starts a second thread; an unmatched value posts a false result.
     */
    public void setModeParamValue(String mode, String paramName, String value, ExecuteResultInterface executeResultInterface) {
        mode = checkModeStatus(mode);
        ExeThread exeThread = new ExeThread(mode, paramName, value, new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {
                int index = 0;
                String arrayList = getModeParamArrayList(exeThread.mode, exeThread.paramName);
                String[] list = arrayList.split(",");
                if (list.length > 0) {
                    boolean isEquls = false;
                    for (String leve : list) {
                        if (leve.equalsIgnoreCase(exeThread.value)) {
                            isEquls = true;
                            break;
                        }
                        index++;
                    }
                    if (isEquls) {
                        // The already mapped mode is mapped again inside the level call; HAR and
                        // HARM match neither test in checkModeStatus, so it stays the same.
                        setModeParamValue(exeThread.mode, exeThread.paramName, index, exeThread.executeResultInterface);
                        return;
                    }
                }

                Msg msg = new Msg(false, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();
    }

    /**
     * Unlike the value setters, the mode is used as given, without checkModeStatus. The trigger is
     * sent only when the device is connected and AdaptEnable returns 1, and any non-negative
     * trigger return counts as success.
     */
    public void setModeParamKey(String mode, String paramName, ExecuteResultInterface executeResultInterface) {
        processingImage = true;
        ExeThread exeThread = new ExeThread(mode, paramName, new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {
                boolean result = false;
                if (BravolorDeviceManager.getInstance().isConnected()) {
                    if (USL.getUslInstance().AdaptEnable(exeThread.mode, exeThread.paramName) == 1) {
                        int ret = USL.getUslInstance().AdaptTrigger(exeThread.mode, exeThread.paramName, 0xFFFFFFFF);
                        if (ret >= 0) {
                            result = true;
                        }
                    }
                }

                LogUtil.i("==============setModeParamKey=mode" + exeThread.mode + "==paramName=" + exeThread.paramName + "==result=" + result);
                Msg msg = new Msg(result, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();
    }

    /**
     * 描述：切换冰冻状态
     */
    public void setUnFreeze(ExecuteResultInterface executeResultInterface) {
        //设置前的状态
        final boolean beforeUnFreezz = isUnFreeze();

        // The freeze state before the toggle is captured on the caller thread; in the callback, on
        // the main thread, a successful toggle that leaves the device unfrozen while it was
        // unfrozen before switches curMode from RTB to LTB. The caller's callback always runs.
        setModeParamKey("V", "Freeze_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    //之前未冰冻
                    if (beforeUnFreezz
                            //现在不冰冻
                            && isUnFreeze()
                            //当前是右左模式
                            && getCurModeStatus() == MODE.RTB) {
                        curMode = MODE.LTB;
                    }
                }
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });

    }

    /**
     * 描述：切换到B模式
     */
    public void setBModeKey(ExecuteResultInterface executeResultInterface) {
        // The depth sync, bitmap reset and color bar rebuild run on the main thread after the
        // trigger, even when it failed; only curMode depends on the result.
        setModeParamKey("V", "B_Mode_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.B;
                }

                BravolorMedicalAlgoManager.getInstance().checkParamSyncValue(MediacaPattern.PatternParameter.Depth.name());

                intiBitmap();
                initColorBar();
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * Sends the volume display format as a level, which deelModeImageData reads back each frame to
     * choose the volume layout.
     */
    public void setDispFormatModeKey(int value, ExecuteResultInterface executeResultInterface) {
        setModeParamValue("V", "Volume_DispFormat", value, executeResultInterface);
    }

    /**
     * 描述：切换到左B模式
     */
    public void setLeftOfTwoBModeKey(ExecuteResultInterface executeResultInterface) {
        // On success the left half becomes the redrawn side; the depth sync rebuilds the left
        // ruler and focus marker used by that branch.
        setModeParamKey("V", "LB_Mode_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.LTB;
                }
                BravolorMedicalAlgoManager.getInstance().checkParamSyncValue(MediacaPattern.PatternParameter.Depth.name());
                initColorBar();
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：切换到右B模式
     */
    public void setRightOfTwoBModeKey(ExecuteResultInterface executeResultInterface) {
        // Same as the left variant, but for the right half and its right-side ruler and focus
        // marker.
        setModeParamKey("V", "RB_Mode_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.RTB;
                }
                BravolorMedicalAlgoManager.getInstance().checkParamSyncValue(MediacaPattern.PatternParameter.Depth.name());
                initColorBar();
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：切换到M模式
     */
    public void setMModeKey(ExecuteResultInterface executeResultInterface) {
        // The dual-B and volume targets are reset before the key is sent; in the callback both
        // M-mode targets are replaced with blank bitmaps whatever the result, and the depth sync
        // rebuilds the two M rulers. The color bar is not rebuilt here.
        intiBitmap();
        setModeParamKey("V", "M_Mode_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                bitmapM = Bitmap.createBitmap(640, 240, Bitmap.Config.ARGB_8888);  // bom
                bitmapBM = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888); // top
                if (result) {
                    curMode = MODE.M;
                }
                BravolorMedicalAlgoManager.getInstance().checkParamSyncValue(MediacaPattern.PatternParameter.Depth.name());
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * On success the next composed frames take the 3D-pre branch; the targets are reset before the
     * key is sent.
     */
    public void setVolumeModeKey(ExecuteResultInterface executeResultInterface) {
        intiBitmap();
        setModeParamKey("V", "Volume_Key", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.FDPRE;
                }
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * Only curMode changes here; the next frame's imaging state read can overwrite it.
     */
    public void setFourImageKey(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "B4D_FourImage", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.FD;
                }
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    public void setThrImageKey(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "BStatic3D_FourImage", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (result) {
                    curMode = MODE.TD;
                }
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：是否处于非冰冻状态
     */
    public boolean isUnFreeze() {
        // A disconnected device counts as frozen; otherwise only a Freeze_Key level of 0 counts as
        // unfrozen.
        if (!BravolorDeviceManager.getInstance().isConnected()) {
            return false;
        }
        int leve = USL.getUslInstance().AdaptGetLevel("V", "Freeze_Key");
        return leve == 0;
    }

    public MODE getCurModeStatus() {
        return curMode;
    }

    /**
     * 描述：获取参数数组列表
     */
    public String getModeParamArrayList(String mode, String paramName) {
        // The raw option list as one comma-separated string, split by the value setter.
        return USL.getUslInstance().AdaptList(mode, paramName);
    }


    /**
     * Shared by every reset call; values are taken off one at a time as each previous one
     * finishes.
     */
    Queue<ModeParameterValue> modeParameterValueQueue = new ConcurrentLinkedQueue<ModeParameterValue>();

    /**
     * Fails at once with the name disConnect when the device is not connected. Stored values for
     * the sub key and mode are queued, except those of type ResetRotate, layout, thi, twob or tgc,
     * and applying starts with the first; if nothing is queued, the callback is not called.
     */
    public void resetModeParamValue(String subKey, String mode, ExecuteResultInterface executeResultInterface) {
        if (!BravolorDeviceManager.getInstance().isConnected()) {
            executeResultInterface.onExecuteResult(false, "disConnect");
            return;
        }
        for (ModeParameterValue modeParameterValue : BravolorMediacalDbManager.getInstance().findModeParameterBySubAndMode(subKey, mode)) {
            if (!modeParameterValue.getType().equalsIgnoreCase(MediacaPattern.PatternParameter.ResetRotate.name())
                    && !modeParameterValue.getType().equalsIgnoreCase(MediacaPattern.PatternParameter.layout.name())
                    && !modeParameterValue.getType().equalsIgnoreCase(MediacaPattern.PatternParameter.thi.name())
                    && !modeParameterValue.getType().equalsIgnoreCase(MediacaPattern.PatternParameter.twob.name())
                    && !modeParameterValue.getType().equalsIgnoreCase(MediacaPattern.PatternParameter.tgc.name())) {
                modeParameterValueQueue.add(modeParameterValue);
            }
        }

        //添加完成，开始执行值插入
        if (!modeParameterValueQueue.isEmpty()) {
            resetModeParamValue(mode, executeResultInterface, modeParameterValueQueue.remove());
        }
    }

    /**
     * 描述：重置mode参数值
     */
    private void resetModeParamValue(final String mode, final ExecuteResultInterface executeResultInterface, final ModeParameterValue modeParameterValue) {
        // Each value is applied through the value setter with the mode mapped by
        // getOperParamterMode; its callback, on the main thread, starts the next one, so values
        // are applied strictly in order. Failures do not stop the chain, and only the last value's
        // result and name reach the caller.
        setModeParamValue(getOperParamterMode(mode), modeParameterValue.getType(), modeParameterValue.getValue(), new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                if (!modeParameterValueQueue.isEmpty()) {
                    resetModeParamValue(mode, executeResultInterface, modeParameterValueQueue.remove());
                } else {
                    executeResultInterface.onExecuteResult(result, paramName);
                }
            }
        });
    }


    public void setTgcValue(int[] pos) {
        // Hands the array to the USL instance unchanged, on the caller thread.
        USL.getUslInstance().SetDTGCPos(pos);
    }

    /**
     * 描述：复位旋转
     */
    public void resetRotate(ExecuteResultInterface executeResultInterface) {
        // ResetRotate is sent as a key on V; the wrapper only forwards the result.
        setModeParamKey("V", MediacaPattern.PatternParameter.ResetRotate.name(), new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 左移
     */
    public void voiLeft(ExecuteResultInterface executeResultInterface) {
        // Each VOI move or zoom sends a key of the same name on V and forwards the result
        // unchanged.
        setModeParamKey("V", "VoiLeft", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 右移
     */
    public void voiRight(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "VoiRight", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 上移
     */
    public void voiUp(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "VoiUp", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 下移
     */
    public void voiDown(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "VoiDown", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 放大
     */
    public void voiZoomIn(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "VoiZoomIn", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：VOI 缩小
     */
    public void voiZoomOut(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "VoiZoomOut", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }

    /**
     * 描述：获取标记线坐标
     */
    public int[] getMarkLinePos() {
        return USL.getUslInstance().GetMarkLinePos();
    }

    /**
     * 描述： M-Mode 标记线数据的获取
     */
    public float[] getMMarkLinePara() {
        return USL.getUslInstance().GetMMarkLinePara();
    }

    /**
     * 描述：设置 M标记线的移动位置
     */
    public void setMarkLinePos(final float linePos, final ExecuteResultInterface executeResultInterface) {
        // Runs the call on its own thread without a connection check and always reports true.
        ExeThread exeThread = new ExeThread("V", "MarkLinePos", new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {
                USL.getUslInstance().SetMarkLinePos(linePos);
                Msg msg = new Msg(true, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();

    }

    /**
     * 描述：M标记线移动
     */
    public void setMMLineMove(ExecuteResultInterface executeResultInterface) {
        setModeParamKey("V", "MMLineMove", new ExecuteResultInterface() {
            @Override
            public void onExecuteResult(boolean result, String paramName) {
                executeResultInterface.onExecuteResult(result, paramName);
            }
        });
    }


    /**
     * 描述：连接设备
     */
    public void connectImageDevice(ExecuteResultInterface executeResultInterface) {
        // A non-negative return counts as connected; the worker is started whether or not the
        // connection succeeded.
        ExeThread exeThread = new ExeThread("FUN", "ConnectDevice",
                new ExeRunnable() {
                    @Override
                    public void run(ExeThread exeThread) {
                        boolean result = USL.getUslInstance().ConnectImageDevice(BravolorDeviceManager.getInstance().getDeviceIp()) >= 0;
                        startAlgoService();
                        Msg msg = new Msg(result, exeThread.paramName, exeThread.executeResultInterface);
                        EventBus.getDefault().post(msg);
                    }
                }, executeResultInterface);

        exeThread.start();
    }

    /**
     * 描述：断开连接
     */
    public boolean disConnectImageDevice() {
        // The flag is cleared before the USL call so frame composition stops first; only a return
        // of 0 counts as success.
        setInitDevice(false);
        return USL.getUslInstance().DisConnectImageDevice() == 0;
    }


    /**
     * 描述：初始化算法
     */
    public void initImageDevice(final String path, final String mode, final ExecuteResultInterface executeResultInterface) {
        // A null path uses the argument-free init; a non-negative result counts as success and
        // becomes isInitDevice. The callback receives the name DisConnectDevice.
        ExeThread exeThread = new ExeThread("FUN", "DisConnectDevice", new ExeRunnable() {
            @Override
            public void run(ExeThread exeThread) {
                boolean result = false;
                int libResult = path != null ? USL.getUslInstance().InitImageDevice(path, mode) : USL.getUslInstance().InitImageDevice();
                if (libResult >= 0) {
                    result = true;
                }
                LogUtil.i("===product mode=====" + BravolorDeviceManager.getInstance().getDeviceMode() + " ==result=" + result + "===version:" + USL.getUslInstance().GetLibVersion());
                setInitDevice(result);
                Msg msg = new Msg(result, exeThread.paramName, exeThread.executeResultInterface);
                EventBus.getDefault().post(msg);
            }
        }, executeResultInterface);

        exeThread.start();
    }


    /**
     * Maps a display mode name to its parameter mode, ignoring case: B and 3D-Pre to FUN, M to
     * FUNM, 3D and 4D to Volume; any other name gives an empty string.
     */
    public String getOperParamterMode(String mode) {
        String operMode = "";
        if (mode.equalsIgnoreCase("B")) {
            operMode = "FUN";
        }
        if (mode.equalsIgnoreCase("M")) {
            operMode = "FUNM";
        }
        if (mode.equalsIgnoreCase("3D")) {
            operMode = "Volume";
        }
        if (mode.equalsIgnoreCase("4D")) {
            operMode = "Volume";
        }
        if (mode.equalsIgnoreCase("3D-Pre")) {
            operMode = "FUN";
        }
        return operMode;
    }

    public interface ExecuteResultInterface {
        void onExecuteResult(boolean result, String paramName);
    }

    /**
     * One-shot carrier for a request: the fields hold the arguments and run passes the thread
     * itself to the runnable, which reads them back. Each request gets its own thread, so separate
     * requests are not ordered against each other.
     */
    private class ExeThread extends Thread {
        private String mode;
        private String paramName;
        private String value;
        private int leve;
        private ORDER order;
        private BravolorMedicalAlgoManager.ExeRunnable exeRunnable;
        private BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface;


        /**
         * The shorter constructors fill the unused fields with defaults: value null, leve 0 and
         * order DEC; only the stepping setter reads order.
         */
        public ExeThread(String mode, String paramName, String value, int leve, BravolorMedicalAlgoManager.ORDER order,
                         BravolorMedicalAlgoManager.ExeRunnable exeRunnable, BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface) {
            this.mode = mode;
            this.paramName = paramName;
            this.exeRunnable = exeRunnable;
            this.value = value;
            this.leve = leve;
            this.order = order;
            this.executeResultInterface = executeResultInterface;
        }


        public ExeThread(String mode, String paramName, BravolorMedicalAlgoManager.ExeRunnable exeRunnable, BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface) {
            this(mode, paramName, null, 0, ORDER.DEC, exeRunnable, executeResultInterface);
        }

        public ExeThread(String mode, String paramName, String value, BravolorMedicalAlgoManager.ExeRunnable exeRunnable, BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface) {
            this(mode, paramName, value, 0, ORDER.DEC, exeRunnable, executeResultInterface);
        }

        public ExeThread(String mode, String paramName, int leve, BravolorMedicalAlgoManager.ExeRunnable exeRunnable, BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface) {
            this(mode, paramName, null, leve, ORDER.DEC, exeRunnable, executeResultInterface);
        }

        public ExeThread(String mode, String paramName, ORDER order, BravolorMedicalAlgoManager.ExeRunnable exeRunnable, BravolorMedicalAlgoManager.ExecuteResultInterface executeResultInterface) {
            this(mode, paramName, null, 0, order, exeRunnable, executeResultInterface);
        }


        @Override
        public void run() {
            exeRunnable.run(this);
        }
    }

    public interface ExeRunnable {
        void run(ExeThread exeThread);
    }

    /**
     * Called on the main thread with the composed frame for the mode it was registered under.
     */
    public interface AlgoResultInterface {
        void resultModeImage(Bitmap bitmap);
    }

    public enum ORDER {INC, DEC}

    public enum MODE {B, M, FD, TD, TB, LTB, RTB, FDPRE}

    /**
     * Either a frame message, built with a bitmap and mode, or a result message, built with a
     * result, parameter name and callback; eventMainUI tells them apart by whether the bitmap is
     * null.
     */
    public class Msg {
        private Bitmap bitmap = null;
        private boolean result = false;
        private String paramName;
        private MODE mode;
        private ExecuteResultInterface executeResultInterface;

        public Msg(Bitmap bitmap, MODE mode) {
            this.bitmap = bitmap;
            this.mode = mode;
        }

        public Msg(boolean result, String paramName, ExecuteResultInterface executeResultInterface) {
            this.paramName = paramName;
            this.result = result;
            this.executeResultInterface = executeResultInterface;
        }

        public String getParamName() {
            return paramName;
        }

        public MODE getMode() {
            return mode;
        }

        public void setMode(MODE mode) {
            this.mode = mode;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public boolean isResult() {
            return result;
        }

        public ExecuteResultInterface getExecuteResultInterface() {
            return executeResultInterface;
        }

    }

    /**
     * Supplies the parameters for the sample overlay drawn on every 3D-pre frame.
     */
    public float[] getRoiFanPara() {
        return USL.getUslInstance().GetRoiFanPara();
    }


    public void setDeltaMoveX(int moveX) {
        USL.getUslInstance().SetDeltaMoveX(moveX);
    }


    /**
     * The mode is mapped here and again inside getModeParamValue; the second pass leaves HAR
     * unchanged, so FUN resolves to HAR while harmonic imaging is on.
     */
    public String getRulerStartY(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.RulerStartY.name());
    }

    public String getDepthHeight(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.DepthHeight.name());
    }

    public String getDepthCenter(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.DepthCenter.name());
    }

    public String getTibValue(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.Tib.name());
    }

    /**
     * 描述：获取MI参数值
     */
    public String getMiValue(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.Mi.name());
    }

    /**
     * 描述：获取FR参数值
     */
    public String getFRValue(String mode) {
        return getModeParamValue(checkModeStatus(mode), MediacaPattern.PatternParameter.FR.name());
    }

    /**
     * 描述：按指定状态触发参数
     */
    public boolean setModeParamValueStatus(String mode, String paramName, int status) {
        // Unlike setModeParamKey, this sends the given status directly on the caller thread and
        // counts only a return of 1 as success.
        return USL.getUslInstance().AdaptTrigger(mode, paramName, status) == 1;
    }

    /**
     * Filled by the constructor with the raw volume file; its length is the file size.
     */
    byte[] rawBytes = null;
    /**
     * Receive buffer for volume data in the 4D path, reused every frame; only the first size bytes
     * reported by the USL call are copied out.
     */
    byte[] rawData = new byte[8192000];

}
