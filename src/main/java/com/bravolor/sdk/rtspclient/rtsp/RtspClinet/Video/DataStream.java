/*
 * Reassembles image frames from RTP packets of payload type 0x24 and passes each finished frame to
 * the RtspClient. Fragment 0 allocates the frame buffer, later fragments are copied into it at
 * their offset, and the last fragment delivers it. currentNum and isLost track fragment order so
 * that a gap discards the rest of a broken frame. getBitmap separately blocks on bufferQueue and
 * turns a 640x480 gray or four-byte-per-pixel frame into an ARGB Bitmap.
 */
package com.bravolor.sdk.rtspclient.rtsp.RtspClinet.Video;

import android.graphics.Bitmap;
import android.util.Log;

import com.bravolor.sdk.rtspclient.rtsp.RtspClient;
import com.bravolor.sdk.rtspclient.rtsp.RtspClinet.Stream.RtpStream;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;

public class DataStream extends RtpStream {
   private static final String tag = "DataStream";
    /**
     * The type of the last image: 1 is gray, 2 is color.
     */
    public static int imageType = 0;
    /**
     * Largest forward jump in fragment index tolerated; with 1, skipping even one fragment (3 then
     * 5, a jump of 2) marks the frame lost. Static, so shared by all instances.
     */
    public static int lostNum=1;

    /**
     * The buffer queue to store the image
     */
    private LinkedBlockingDeque<HashMap> bufferQueue = new LinkedBlockingDeque();

    /**
     * The image buffer.
     */
    protected byte[] imageBuf = null;

    public static boolean curpager = true;

    private RtspClient rtspClient;
    private int m_dataType;

    /**
     * Index of the last accepted fragment; -1 between frames so fragment 0 is the expected next
     * one.
     */
    private int currentNum = -1;
    private boolean isLost = false;

    /**
     * The Constructor.
     */
    public DataStream(RtspClient rtspClient) {
        this.rtspClient = rtspClient;
    }



    /**
     * Counts frames abandoned after a gap, incremented when the lost frame's last fragment
     * arrives.
     */
    private int lostPck;

    @Override
    protected void recombinePacket(StreamPacks sp) {
        if (sp.pt == 0x24) {
            MgtPacketRecombine(sp);
        }
    }

    /**
     * Run length of consecutive 20-byte packets, reset by any other size or by setDisablePck.
     */
    private long disablePck = 0;

    public void setDisablePck(long disablePck) {
        this.disablePck = disablePck;
    }

    private void MgtPacketRecombine(StreamPacks sp) {
        // 20-byte packets carry no image data; too many in a row ends the session
        if (sp.data.length == 20) {
            disablePck++;
        } else {
            disablePck = 0;
        }


        if (rtspClient != null) {
            // After 801 such packets in a row the stream stops and the client shuts down; this
            // runs before the header checks, so packets rejected below still count.
            if (disablePck > 800) {
                stop();
                rtspClient.shutdown();
            }
        }


        if (sp.data.length <= 0) {
            return;
        }
        int rtpVersion = (sp.data[0]) & 0x000000FF;
        // Packets whose first byte has a low nibble other than 0x0D are dropped.
        if ((rtpVersion & 0x0f) != 0x0D) {
            return;
        }
        if (sp.data.length < 20) {
            return;
        }
        // Bytes 1-3 form a little-endian 24-bit length; masking after each shift undoes the sign
        // extension of Java bytes. The frame size is this length minus 4.
        int packatLen = ((sp.data[1] << 0) & 0x000000FF) | ((sp.data[2] << 8) & 0x0000FF00) | ((sp.data[3] << 16) & 0x00FF0000);
        int isJogs = (sp.data[6]) & 0x00000001;         //1分片   0无分片
        int isMjpg = ((sp.data[6] >> 1) & 0x00000001);
        int dataSize = packatLen - 4;
        if (isJogs == 1) {
            // Bytes 8-10 give this fragment's little-endian offset in the frame; currfrm and sfrms
            // are the fragment index and count, two 12-bit values packed in bytes 12-14, and the
            // 11-bit srvId is used as the number of payload bytes to copy.
            int pos = ((sp.data[8] << 0) & 0x000000FF) | ((sp.data[9] << 8) & 0x0000FF00) | ((sp.data[10] << 16) & 0x00FF0000);
            /**currfrm 12 bits*/
            int currfrm = ((sp.data[12]) & 0x000000FF) | ((sp.data[13] << 8) & 0x00000F00);
            /**sfrms 12 bits*/
            int sfrms = ((sp.data[13] >> 4) & 0x0000000F) | ((sp.data[14] << 4) & 0x00000FF0);
            /**srvId low 8 bits*/
            int srvId_low = (sp.data[16]) & 0x000000FF;
            /**srvId high 3 bits*/
            int srvId_high = (sp.data[17] << 8) & 0x00000700;
            /**srvId 8+3==11 bits*/
            int srvId = srvId_low | srvId_high;

            if (currfrm == currentNum + 1){
                currentNum = currfrm;
            }else {
                // A backward jump, such as a new frame restarting at 0, gives a negative
                // difference and is not treated as loss.
                if (lostNum < currfrm - currentNum ){
                    isLost = true;

                }
                currentNum = currfrm;
            }
            // After a gap, skip fragments until the next frame starts
            if (isLost){
                // With sfrms 10, fragments after a gap are skipped until fragment 9 closes the
                // lost frame or fragment 0 starts a new one.
                if (currfrm != 0){
                    if (currfrm == (sfrms - 1)){
                        currentNum = -1;
                        isLost = false;
                        imageBuf = null;
                        lostPck ++;
                    }
                    return;
                }else {
                    currentNum = currfrm;
                    isLost = false;
                    imageBuf = null;
                }
            }


            // A length header below 4 makes dataSize negative and drops the frame.
            if (currfrm == 0) {
                if (dataSize < 0) {
                    imageBuf = null;
                    return;
                }
                imageBuf = new byte[dataSize];
            }
            // Fragments arriving with no frame started are ignored.
            if (imageBuf == null) {
                return;
            }
            // Without bit 1 of byte 6, payload starts at byte 20 and the offset is reduced by 4;
            // with it, the header is 24 bytes, byte 23 is the data type and the copy length is
            // reduced by 4 instead.
            if (isMjpg == 0) {
                pos = pos - 4;
                // Copies only when this packet's frame size matches the buffer allocated at
                // fragment 0 and the range fits both arrays; otherwise the fragment is skipped
                // silently.
                if (dataSize == imageBuf.length && fits(sp.data, 20, this.imageBuf, pos, srvId)) {
                    java.lang.System.arraycopy(sp.data, 20, this.imageBuf, pos, srvId);
                }
            } else {
                if (sp.data.length < 24) {
                    return;
                }
                m_dataType = sp.data[23];
                srvId = srvId - 4;
                if (dataSize == imageBuf.length && fits(sp.data, 24, this.imageBuf, pos, srvId)) {
                    java.lang.System.arraycopy(sp.data, 24, this.imageBuf, pos, srvId);
                }
            }
            if (currfrm == (sfrms - 1)) {
                currentNum = -1;
                if (imageBuf != null) {
                    try {
                        if (rtspClient != null) {
                            // Buffers over 100000 bytes go to the client as a one-entry map keyed
                            // by data type; smaller ones go raw and are recorded as gray.
                            if(imageBuf.length > 100000) {
                                HashMap hashMap = new HashMap();
                                hashMap.put(m_dataType, imageBuf);
                                rtspClient.initBitmap(hashMap);
                            }else{
                                imageType = 1;
                                rtspClient.initBitmap(imageBuf);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(tag, "The buffer queue is full , wait for the place..");
                    }
                }


            }
        }

    }

    /**
     * Sums are done in long so a huge len cannot wrap to a negative int and pass the check.
     */
    private static boolean fits(byte[] src, int srcPos, byte[] dst, int dstPos, int len) {
        return len >= 0 && srcPos >= 0 && dstPos >= 0
                && (long) srcPos + len <= src.length
                && (long) dstPos + len <= dst.length;
    }

    private int num = 0;

    /**
     * Get the {@link Bitmap}
     *
     * @return The {@link Bitmap}.
     * @throws Exception
     */
    public Bitmap getBitmap() throws Exception {
        int w_EO = 640, h_EO = 480;
        // A frame shorter than required leaves the bitmap in its initial all-zero state, and it is
        // still returned.
        Bitmap m_bitmap = Bitmap.createBitmap(w_EO, h_EO, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[w_EO * h_EO];
        try {

            HashMap hashMap = null;


                try {
                    hashMap = bufferQueue.take();

                } catch (Exception e) {
                    throw new Exception();
                }

                // Only the map's first key is read; it selects the pixel layout.
                int dataType = (int) hashMap.keySet().iterator().next();
                byte[] buffer = (byte[]) hashMap.get(dataType);


                if (dataType == 0x1) {
                    // Gray needs one byte per pixel, 307200 bytes in all, copied into red, green
                    // and blue alike.
                    if (buffer.length >= w_EO * h_EO * 1) {
                        for (int i = 0; i < h_EO; i++) {
                            for (int j = 0; j < w_EO; j++) {
                                int pos = j + i * w_EO;
                                int y = buffer[pos] & 0xFF;
                                int r = y << 16;
                                int g = y << 8;
                                int b = y;
                                int rgb = 0XFF000000 | r | b | g;

                                pixels[j + i * w_EO] = rgb;


                            }

                        }
                        m_bitmap.setPixels(pixels, 0, w_EO, 0, 0, w_EO, h_EO);
                        imageType = 1;
                    }
                } else {
                    if (dataType == 0x2) {
                        // Color needs four bytes per pixel, 1228800 bytes; bytes 2, 1 and 3 of
                        // each group give red, green and blue, and byte 0 is unused. Other data
                        // types leave the bitmap blank.
                        if (buffer.length >= w_EO * h_EO * 4) {
                            int alpha = 0xFF << 24;
                            for (int i = 0; i < h_EO; i++) {
                                for (int j = 0; j < w_EO; j++) {
                                    int pos = j + i * w_EO;
                                    int r = (buffer[pos * 4 + 2] & 0xFF);
                                    int g = (buffer[pos * 4 + 1] & 0xFF);
                                    int b = (buffer[pos * 4 + 3] & 0xFF);
                                    pixels[j + i * w_EO] = alpha | (r << 16) | (g << 8) | (b << 0);
                                }
                            }
                            m_bitmap.setPixels(pixels, 0, w_EO, 0, 0, w_EO, h_EO);
                            imageType = 2;
                            num++;
                        }
                    }
                }
                Log.e("bitmapdebug", "getBitmap------------->" + num);
                return m_bitmap;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;


    }


    /**
     * Stop the DataStream.
     */
    @Override
    public void stop() {
        // Drops any partly built frame and queued frames before the base stream stops.
        imageBuf = null;
        bufferQueue.clear();
        super.stop();
    }
}
