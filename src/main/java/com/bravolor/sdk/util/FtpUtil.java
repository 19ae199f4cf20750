package com.bravolor.sdk.util;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads files to the FTP server of a device (anonymous login, passive, binary).
 */
public class FtpUtil {

    /** Error codes: the server refused the upload, or the link broke. */
    public static final int ERROR_REFUSED = -1;
    public static final int ERROR_IO = -3;

    private final FTPClient ftpClient = new FTPClient();

    public FtpUtil(String ip) throws IOException {
        ftpClient.connect(ip);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode()) || !ftpClient.login("anonymous", "")) {
            ftpClient.disconnect();
            throw new IOException("FTP login refused by " + ip);
        }
        ftpClient.enterLocalPassiveMode();
        ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
    }

    /**
     * Stores the file under its own name in remoteDir, telling the listener the progress in percent.
     */
    public void uploadSingleFile(File file, String remoteDir, UploadProgressListener listener) throws IOException {
        if (!ftpClient.changeWorkingDirectory(remoteDir)) {
            listener.onError(ERROR_REFUSED);
            return;
        }
        OutputStream out = ftpClient.storeFileStream(file.getName());
        if (out == null) {
            listener.onError(ERROR_REFUSED);
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            long sent = 0;
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
                sent += len;
                listener.onProgress((int) (sent * 100 / Math.max(1, file.length())));
            }
        } catch (IOException e) {
            listener.onError(ERROR_IO);
            throw e;
        } finally {
            out.close();
        }
        if (ftpClient.completePendingCommand()) {
            listener.onSuccess();
        } else {
            listener.onError(ERROR_REFUSED);
        }
    }

    public void closeConnect() throws IOException {
        if (ftpClient.isConnected()) {
            ftpClient.logout();
            ftpClient.disconnect();
        }
    }

    public interface UploadProgressListener {

        void onProgress(int progress);

        void onSuccess();

        /**
         * code: ERROR_REFUSED, ERROR_IO, or -2 when no device is connected.
         */
        void onError(int code);
    }
}
