/*
 * Fetches the object named by downFirmwareUrl through BravolorOssManager.getFile and streams it
 * into the firmware's local file. Progress, success and failure reach the caller through
 * FirmwareDownInterface. run passes getFile two callbacks: one turns the sizes into a percentage,
 * and the other copies the returned content to disk. cancelDownFile sets a flag that only the copy
 * loop reads. localFirmwarePath must therefore be set before the fetch succeeds.
 */
package com.bravolor.sdk.service;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.bravolor.sdk.entity.FirmwareInfo;
import com.bravolor.sdk.manager.BravolorFirmwareManager;
import com.bravolor.sdk.manager.BravolorOssManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads the firmware zip (the object downFirmwareUrl names) to the firmware's local path,
 * reporting progress, the result or the error to the given interface.
 */
public class FirmwareDownService implements Runnable {

    private final FirmwareInfo firmwareInfo;
    private final BravolorFirmwareManager.FirmwareDownInterface firmwareDownInterface;
    /**
     * Marked volatile because cancelDownFile may run on a different thread than the copy loop.
     */
    private volatile boolean isCancel = false;

    public FirmwareDownService(FirmwareInfo firmwareInfo, BravolorFirmwareManager.FirmwareDownInterface firmwareDownInterface) {
        this.firmwareInfo = firmwareInfo;
        this.firmwareDownInterface = firmwareDownInterface;
    }

    @Override
    public void run() {
        BravolorOssManager.getInstance().getFile(firmwareInfo.getDownFirmwareUrl(), new OSSProgressCallback<GetObjectRequest>() {
            @Override
            public void onProgress(GetObjectRequest request, long currentSize, long totalSize) {
                // Skips progress reports when the total is unknown or zero, which avoids dividing
                // by zero.
                if (totalSize > 0) {
                    // Computed in long arithmetic, so 512 of 2048 bytes reports 25 without
                    // overflowing.
                    firmwareDownInterface.onDownloading((int) (currentSize * 100 / totalSize), currentSize, totalSize);
                }
            }
        }, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                File file = firmwareInfo.getLocalFirmwareFile();
                try (InputStream in = result.getObjectContent(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    // The flag is checked before each 8192-byte read, so a cancel takes effect
                    // after the current chunk at most.
                    while (!isCancel && (len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException e) {
                    // Removes the partly written file so no truncated zip stays at the local path.
                    file.delete();
                    firmwareDownInterface.onError("Download failed: " + e.getMessage());
                    return;
                }
                // A cancel ends the loop normally rather than by exception, so it is handled here.
                // The streams are already closed by this point, which lets the delete succeed.
                if (isCancel) {
                    file.delete();
                    firmwareDownInterface.onError("Download cancelled");
                } else {
                    // Only this path reports success.
                    firmwareDownInterface.onFirmwareResult(true, firmwareInfo);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Uses the client-side message when there is one and falls back to the server's
                // raw message.
                firmwareDownInterface.onError("Download failed: " + (clientException != null ? clientException.getMessage() : serviceException.getRawMessage()));
            }
        });
    }

    /**
     * Stops a running download; the partial file is deleted.
     */
    public void cancelDownFile() {
        // Only sets the flag. The fetch itself keeps running, and the cancel is acted on once the
        // content is being copied.
        isCancel = true;
    }
}
