/*
 * Stand-in for FTDI's d2xx library (see D2xxManager): an open FT232H and, behind it, the Z1
 * measuring device (stubdevice.MeasuringDevice, the same protocol as over BLE). While open, the
 * device sends sweeps of image lines (START, RUN lines, END) with an echo boundary BOUNDARY_MM
 * under the skin, at the depth the app set and its own clock.
 */
package com.ftdi.j2xx;

import java.io.ByteArrayOutputStream;

import stubdevice.MeasuringDevice;

public class FT_Device {

    public static final float BOUNDARY_MM = 10f;
    /** The device's crystal, MHz. */
    public static final int OCXO = 32;
    public static final int SWEEP_LINES = 250;
    private static final int LINE_MS = 10;

    private final ByteArrayOutputStream toHost = new ByteArrayOutputStream();
    private final FT_EEPROM_232H eeprom = new FT_EEPROM_232H();
    private volatile boolean open = true;
    private final MeasuringDevice z1 = new MeasuringDevice(OCXO, new byte[]{0x5A, 0x31, 0x00, 0x01}, this::toHost);
    private final Thread sweeper = new Thread() {
        @Override
        public void run() {
            try {
                while (open) {
                    z1.sendLine(16, BOUNDARY_MM);
                    for (int i = 0; i < SWEEP_LINES; i++) {
                        Thread.sleep(LINE_MS);
                        z1.sendLine(0, BOUNDARY_MM);
                    }
                    z1.sendLine(1, BOUNDARY_MM);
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
            z1.onCommand(msgId, payload);
            off += 6 + len;
        }
        return length;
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
