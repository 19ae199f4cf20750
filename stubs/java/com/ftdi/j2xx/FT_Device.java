/*
 * Stand-in for FTDI's d2xx library (see D2xxManager): an open FT232H and, behind it, the Z1
 * measuring device. The device answers the command frames the app writes (header 0x23E4, the
 * same protocol as over BLE) and, while open, sends sweeps of image lines (START, RUN lines, END)
 * with an echo boundary BOUNDARY_MM under the skin, at the depth the app set and its own clock.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;

public class FT_Device {

    /** Samples per image line. */
    public static final int LINE = 480;
    public static final float BOUNDARY_MM = 10f;
    /** The device's crystal, MHz. */
    public static final int OCXO = 32;
    public static final int VERSION = 12;
    public static final String COMPILE_TIME = "2023-05-10";
    public static final int SWEEP_LINES = 250;
    private static final int LINE_MS = 10;

    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final Random random = new Random(7);
    private final FT_EEPROM_232H eeprom = new FT_EEPROM_232H();
    private volatile boolean open = true;
    private volatile int depth = 3;
    private int frameNum;
    private int firmwarePackets;
    private final Thread sweeper = new Thread() {
        @Override
        public void run() {
            try {
                while (open) {
                    sendLine(16);
                    for (int i = 0; i < SWEEP_LINES; i++) {
                        Thread.sleep(LINE_MS);
                        sendLine(0);
                    }
                    sendLine(1);
                    Thread.sleep(500);
                }
            } catch (InterruptedException ignored) {
            }
        }
    };

    FT_Device() {
        sweeper.setDaemon(true);
        sweeper.start();
    }

    public boolean isOpen() {
        return open;
    }

    public void close() {
        open = false;
        sweeper.interrupt();
    }

    public boolean resetDevice() {
        return open;
    }

    public FT_EEPROM eepromRead() {
        if (!open) {
            return null;
        }
        FT_EEPROM_232H copy = new FT_EEPROM_232H();
        copy.FIFO = eeprom.FIFO;
        copy.UART = eeprom.UART;
        return copy;
    }

    /** Returns 0 when written. */
    public short eepromWrite(FT_EEPROM data) {
        if (!open || !(data instanceof FT_EEPROM_232H)) {
            return 1;
        }
        eeprom.FIFO = ((FT_EEPROM_232H) data).FIFO;
        eeprom.UART = ((FT_EEPROM_232H) data).UART;
        return 0;
    }

    /** Bytes waiting to be read. */
    public int getQueueStatus() {
        synchronized (toHost) {
            return toHost.size();
        }
    }

    public int read(byte[] data, int length, long waitMs) {
        synchronized (toHost) {
            if (toHost.size() == 0 && open) {
                try {
                    toHost.wait(waitMs);
                } catch (InterruptedException e) {
                    return 0;
                }
            }
            if (!open) {
                return -1;
            }
            byte[] all = toHost.toByteArray();
            int n = Math.min(length, all.length);
            System.arraycopy(all, 0, data, 0, n);
            toHost.reset();
            toHost.write(all, n, all.length - n);
            return n;
        }
    }

    /** The app writes whole command frames; returns the bytes taken, -1 once closed. */
    public int write(byte[] data, int length) {
        if (!open) {
            return -1;
        }
        int off = 0;
        while (length - off >= 6 && (data[off] & 0xFF) == 0x23 && (data[off + 1] & 0xFF) == 0xE4) {
            int msgId = (data[off + 2] & 0xFF) << 8 | (data[off + 3] & 0xFF);
            int len = Math.min((data[off + 4] & 0xFF) << 8 | (data[off + 5] & 0xFF), length - off - 6);
            byte[] payload = new byte[len];
            System.arraycopy(data, off + 6, payload, 0, len);
            onCommand(msgId, payload);
            off += 6 + len;
        }
        return length;
    }

    private void onCommand(int msgId, byte[] payload) {
        switch (msgId) {
            case 4272: {
                byte[] time = COMPILE_TIME.getBytes(StandardCharsets.UTF_8);
                byte[] out = new byte[2 + time.length];
                out[1] = (byte) VERSION;
                System.arraycopy(time, 0, out, 2, time.length);
                reply(msgId, 0, out);
                break;
            }
            case 4273:
                reply(msgId, 0, new byte[]{0x5A, 0x31, 0x00, 0x01});
                break;
            case 4289:
                // parameter number, then its 4-byte value; 0xC0 is the depth
                if (payload.length >= 5 && (payload[0] & 0xFF) == 0xC0) {
                    depth = (payload[1] & 0xFF) << 24 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF);
                }
                reply(msgId, 0, new byte[]{payload.length > 0 ? payload[0] : 0});
                break;
            case 4293:
                reply(msgId, 0, new byte[]{payload.length > 0 ? payload[0] : 0});
                break;
            case 4277: {
                int flag = payload.length > 0 ? payload[0] : -1;
                if (flag == 16) {
                    firmwarePackets = 1;
                    reply(msgId, 16, new byte[0]);
                } else if (flag == 0) {
                    firmwarePackets++;
                    reply(msgId, 0, new byte[]{(byte) Math.min(97, firmwarePackets)});
                } else if (flag == 1) {
                    reply(msgId, 2, new byte[0]);
                }
                break;
            }
            case 4278:
                reply(msgId, 0, new byte[0]);
                break;
            default:
                reply(msgId, 1, new byte[0]);
                break;
        }
    }

    /** A reply: status byte, a spare byte, then the payload. */
    private void reply(int msgId, int status, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        header(frame, msgId, 2 + payload.length);
        frame[6] = (byte) status;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        toHost(frame);
    }

    /** One image line: dark fat above the boundary, a bright echo at it, muscle below. */
    private void sendLine(int state) {
        // a sample every depth / OCXO us; sound covers 0.77 mm per us there and back
        int row = Math.round(BOUNDARY_MM * OCXO / (depth * 0.77f));
        byte[] frame = new byte[11 + LINE];
        header(frame, 4261, LINE);
        int n = frameNum++;
        frame[6] = (byte) (n >> 24);
        frame[7] = (byte) (n >> 16);
        frame[8] = (byte) (n >> 8);
        frame[9] = (byte) n;
        frame[10] = (byte) state;
        for (int i = 0; i < LINE; i++) {
            int v = i < row ? 25 + random.nextInt(20) : (i < row + 4 ? 210 + random.nextInt(10) : 80 + random.nextInt(40));
            frame[11 + i] = (byte) v;
        }
        toHost(frame);
    }

    private static void header(byte[] frame, int msgId, int length) {
        frame[0] = 0x23;
        frame[1] = (byte) 0xE4;
        frame[2] = (byte) (msgId >> 8);
        frame[3] = (byte) msgId;
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) length;
    }

    private void toHost(byte[] frame) {
        synchronized (toHost) {
            if (open) {
                toHost.write(frame, 0, frame.length);
                toHost.notifyAll();
            }
        }
    }
}
