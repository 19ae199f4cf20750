// Stand-in for the measuring device itself (Z1 or Z2), whatever carries its bytes: it answers the
// command frames the app writes (header 0x23E4: version, flash id, parameters, firmware packets,
// restart) and makes image lines with an echo boundary at a given depth under the skin, scanned at
// the depth parameter it was last sent (0xC0). The transports hand it the app's commands and take
// its frames to the app: FT_Device over USB, the tests' FatDeviceStandIn over BLE.
package stubdevice;

import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.function.Consumer;

public class MeasuringDevice {

    /** Samples per image line. */
    public static final int LINE = 480;
    public static final int VERSION = 12;
    public static final String COMPILE_TIME = "2023-05-10";

    private final int ocxo;
    private final byte[] flashId;
    private final Consumer<byte[]> toHost;
    private final Random random = new Random(7);
    /** The depth parameter last set with 0xC0; a new device starts at the app's default, 3. */
    private volatile int depth = 3;
    private int frameNum;
    private int firmwarePackets;
    private volatile boolean firmwareFails;

    /** ocxo: the device's crystal, MHz; flashId: its answer to 4273; toHost: takes a frame to the app. */
    public MeasuringDevice(int ocxo, byte[] flashId, Consumer<byte[]> toHost) {
        this.ocxo = ocxo;
        this.flashId = flashId;
        this.toHost = toHost;
    }

    /** The last firmware packet is answered with failure (3). */
    public void setFirmwareFails(boolean fails) {
        firmwareFails = fails;
    }

    /** One image line (state 16 START, 0 RUN, 1 END): dark fat above the boundary, a bright echo at it, muscle below. */
    public void sendLine(int state, float boundaryMm) {
        // a sample every depth / OCXO us; sound covers 0.77 mm per us there and back
        int row = Math.round(boundaryMm * ocxo / (depth * 0.77f));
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
        toHost.accept(frame);
    }

    /** A command the app wrote: its message id and payload. */
    public void onCommand(int msgId, byte[] payload) {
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
                reply(msgId, 0, flashId);
                break;
            case 4289:
                // parameter number, then its 4-byte value; 0xC0 is the depth
                if (payload.length >= 5 && (payload[0] & 0xFF) == 0xC0) {
                    depth = (payload[1] & 0xFF) << 24 | (payload[2] & 0xFF) << 16 | (payload[3] & 0xFF) << 8 | (payload[4] & 0xFF);
                }
                // fall through: the reply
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
                    reply(msgId, firmwareFails ? 3 : 2, new byte[0]);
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

    /** A frame to the app: status byte, a spare byte, then the payload. */
    public void reply(int msgId, int status, byte[] payload) {
        byte[] frame = new byte[8 + payload.length];
        header(frame, msgId, 2 + payload.length);
        frame[6] = (byte) status;
        System.arraycopy(payload, 0, frame, 8, payload.length);
        toHost.accept(frame);
    }

    private static void header(byte[] frame, int msgId, int length) {
        frame[0] = 0x23;
        frame[1] = (byte) 0xE4;
        frame[2] = (byte) (msgId >> 8);
        frame[3] = (byte) msgId;
        frame[4] = (byte) (length >> 8);
        frame[5] = (byte) length;
    }
}
