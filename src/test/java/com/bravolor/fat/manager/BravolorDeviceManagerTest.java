/*
 * A Robolectric test of BravolorDeviceManager against a FatDeviceStandIn device behind the GATT
 * shadows. A listener logs connect and disconnect events into one list and device messages into
 * another. The test registers the listener, connects, sends a gain command and waits for its
 * answer, then has the device send a sweep and checks the lines and image it produces. Finally it
 * switches the device off, waits for the disconnect event, and checks that a later command is
 * refused.
 */
package com.bravolor.fat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravolor.fat.device.FatDeviceStandIn;
import com.bravolor.fat.entity.BitmapMsg;
import com.bravolor.fat.entity.DeviceMsg;
import com.bravolor.fat.entity.ResultMsg;
import com.bravolor.fat.interfaces.DeviceResultInterface;
import com.bravolor.fat.utils.BitmapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubdevice.MeasuringDevice;

/**
 * The device over BLE, as the app's device layer drives it: the stand-in plays the device behind
 * Robolectric's GATT shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class BravolorDeviceManagerTest {

    /**
     * Connect and disconnect events in arrival order; the test expects "connected" first.
     */
    private final List<String> events = new ArrayList<>();
    private final List<DeviceMsg> messages = new ArrayList<>();

    private final BravolorDeviceManager.DeviceInterface listener = new BravolorDeviceManager.DeviceInterface() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected(int code, String msg) {
            events.add("disconnected");
        }

        @Override
        public void onMessage(DeviceMsg msg) {
            messages.add(msg);
        }
    };

    @Test
    public void commandsAreAnsweredAndSweepLinesCollectedUntilTheDeviceIsOff() {
        FatDeviceStandIn device = FatDeviceStandIn.install();
        final BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        // The listener is registered before connect so the connect event is not missed.
        manager.registerDeviceInterface(listener);
        device.connect();
        assertEquals("connected", events.get(0));

        // a command and its answer
        final ResultMsg[] answer = new ResultMsg[1];
        // The answer arrives through the callback later, so the test polls until it has been
        // stored.
        manager.setDeviceGain(30, new DeviceResultInterface<ResultMsg>() {
            @Override
            public void result(boolean success, ResultMsg msg) {
                assertTrue(success);
                answer[0] = msg;
            }
        });
        assertTrue(FatDeviceStandIn.idleUntil(() -> answer[0] != null, 3000));

        // a sweep: START, lines, END; each line is collected for the measurement
        device.sendStart();
        device.sendFrames(20);
        device.sendEnd();
        assertTrue(FatDeviceStandIn.idleUntil(() -> lastImage() != null && lastImage().getState() == BitmapMsg.State.END, 3000));
        // Twenty frames sent give 22 collected lines, and the image has one pixel column per line:
        // width 22, height MeasuringDevice.LINE.
        assertEquals(22, BitmapUtil.getmLinkedList().size());
        assertEquals(MeasuringDevice.LINE, BitmapUtil.sBitmapHight);
        assertNotNull(lastImage().getBitmap());
        assertEquals(22, lastImage().getBitmap().getWidth());

        // the device is switched off: the app tries to reconnect, then reports the loss
        device.disconnect();
        // The disconnect event only comes once reconnecting has failed, hence the wait.
        assertTrue(FatDeviceStandIn.idleUntil(() -> events.contains("disconnected"), 3000));
        assertFalse(manager.isConnect());
        final boolean[] refused = new boolean[1];
        manager.setDeviceGain(30, (success, msg) -> refused[0] = !success);
        // Checked with no idling, so a command after the loss is refused at once through its
        // callback.
        assertTrue(refused[0]);
    }

    /**
     * Scans from the newest message back and returns the last image message, or null if none has
     * arrived.
     */
    private BitmapMsg lastImage() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i) instanceof BitmapMsg) {
                return (BitmapMsg) messages.get(i);
            }
        }
        return null;
    }
}
