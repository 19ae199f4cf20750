/*
 * Stand-in for the native ODS 4-D renderer view (a GL view over the ODS4DAPI JNI library, which
 * can't be had here). It is a plain view: queued events run in order on one render thread, the
 * ODS4DAPI calls change nothing, so bitmaps handed in come back unchanged.
 */
package com.ondemandsoft.gles3jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GLES3JNI extends View {

    private final ExecutorService renderThread = Executors.newSingleThreadExecutor();

    public GLES3JNI(Context context) {
        super(context);
    }

    public void queueEvent(Runnable r) {
        renderThread.execute(r);
    }

    public void ODS4DAPI_Create(int x, int y, int width, int height) {
    }

    public void ODS4DAPI_Destroy() {
        renderThread.shutdown();
    }

    public void ODS4DAPI_DrawBitmap(Bitmap bitmap, byte[] data) {
    }

    public void ODS4DAPI_GetResultImage(Bitmap bitmap) {
    }

    public void ODS4DAPI_Register(String sn, String mac) {
    }

    public void ODS4DAPI_SetLightAngle(int angle) {
    }

    public void ODS4DAPI_SetLogo(byte[] data, int sourceWidth, int sourceHeight, int x, int y, int width, int height) {
    }

    public void ODS4DAPI_SetRoiCurve(int[] roiCurve) {
    }

    public void ODS4DAPI_SetRoiInitGeometry(int x, int y, float ws, float hs) {
    }

    public void ODS4DAPI_SetThreshold(int threshold) {
    }

    public void ODS4DAPI_SetViewDirection(int direction) {
    }

    public void ODS4DAPI_Show4DWindow(int show) {
    }
}
