/*
 * Stand-in for the measuring device (Z2, over BLE) in Robolectric runs. It plays the device at the
 * GATT level behind Robolectric's Bluetooth shadows: the services 5ba60001-... (write/notify),
 * battery 180F and device info 180A; the device behind them (stubdevice.MeasuringDevice) answers
 * the commands the app writes (frames with header 0x23E4) and streams image lines with an echo
 * boundary at a depth the run chooses, so that the app's own code parses and measures them.
 */
package com.bravolor.fat.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.bravolor.fat.entity.BLEDevice;
import com.bravolor.fat.manager.BravolorBleFimwareManager;
import com.bravolor.fat.manager.BravolorBlueManager;
import com.bravolor.fat.manager.BravolorDeviceManager;
import com.bravolor.fat.manager.BravolorFatFimwareManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;
import stubdevice.MeasuringDevice;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class FatDeviceStandIn {

    public static final String NAME = "MT_Z2_0001";
    public static final String ADDRESS = "C8:47:8C:00:00:01";
    public static final String BLE_VERSION = "1.0.3";
    /** Model characteristic: mode "-" identification. */
    public static final String MODEL = "Z2-4";

    private static final UUID SERVICE = UUID.fromString(BravolorBlueManager.SERVER_UUID);
    private static final UUID WRITE = UUID.fromString(BravolorBlueManager.W_UUID);
    private static final UUID READ = UUID.fromString(BravolorBlueManager.R_UUID);
    private static final UUID IMAGE = UUID.fromString(BravolorBlueManager.R_I_UUID);
    private static final UUID BATTERY_SERVICE = UUID.fromString(BravolorBlueManager.BATTERY_SERVER_UUID);
    private static final UUID BATTERY = UUID.fromString(BravolorBlueManager.BATTERY_R_UUID);
    private static final UUID INFO_SERVICE = UUID.fromString(BravolorBlueManager.DEVICE_INFO_SERVER_UUID);
    private static final UUID SOFT_VERSION = UUID.fromString(BravolorBlueManager.DEVICE_INFO_R_UUID);
    private static final UUID MODE = UUID.fromString(BravolorBlueManager.DEVICE_MODE_R_UUID);

    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private volatile boolean powered = true;
    private float boundaryMm = 10f;
    private final MeasuringDevice z2 = new MeasuringDevice(BravolorBlueManager.OCXO, new byte[]{0x5A, 0x32, 0x00, 0x01}, this::notifyApp);
    private int battery = 80;
    private String bleVersion = BLE_VERSION;
    /** Every command frame the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    /**
     * Makes a fresh device: clears the app's device singletons left by an earlier test, turns
     * Bluetooth on and lets the device take the GATT connections made to its address.
     */
    public static FatDeviceStandIn install() {
        resetSingletons();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return new FatDeviceStandIn(adapter.getRemoteDevice(ADDRESS));
    }

    private FatDeviceStandIn(BluetoothDevice device) {
        this.device = device;
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(NAME);
        shadow.setGattConnectionInterceptor(this::onNewGatt);
    }

    /** The echo boundary (fat/muscle) lies this many mm under the skin in the next lines. */
    public void setBoundaryDepth(float mm) {
        boundaryMm = mm;
    }

    public void setBattery(int percent) {
        battery = percent;
    }

    /** The module's version from now on, as a finished DFU transfer leaves it. */
    public void setBleVersion(String version) {
        bleVersion = version;
    }

    /** The last firmware packet is answered with failure (3). */
    public void setFirmwareFails(boolean fails) {
        z2.setFirmwareFails(fails);
    }

    /** Answers the scans the app is running with this device's advertisement. */
    public void advertise() {
        main.post(() -> {
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
            byte[] adv = new byte[3 + 2 + name.length];
            adv[0] = 2;
            adv[1] = 0x01;
            adv[2] = 0x06;
            adv[3] = (byte) (name.length + 1);
            adv[4] = 0x09;
            System.arraycopy(name, 0, adv, 5, name.length);
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, 0);
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(1, result);
            }
        });
    }

    /** Has the app connect to this device over BLE (device code 1) and waits until it is. */
    public void connect() {
        BravolorDeviceManager manager = BravolorDeviceManager.getInstance();
        manager.setCurDeviceCode(1);
        BLEDevice bleDevice = new BLEDevice();
        bleDevice.setName(NAME);
        bleDevice.setAddress(ADDRESS);
        manager.connectBlueDevice(bleDevice);
        idleUntil(manager::isConnect, 5000);
    }

    /** The device is switched off: the link drops and it no longer answers connections. */
    public void disconnect() {
        powered = false;
        main.post(() -> {
            if (app != null) {
                BluetoothGattCallback callback = app;
                app = null;
                callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** A new sweep begins: one line with state START (16). */
    public void sendStart() {
        z2.sendLine(16, boundaryMm);
    }

    /** Lines of a running sweep (state 0). */
    public void sendFrames(int count) {
        for (int i = 0; i < count; i++) {
            z2.sendLine(0, boundaryMm);
        }
    }

    /** The sweep ends: one line with state END (1). */
    public void sendEnd() {
        z2.sendLine(1, boundaryMm);
    }

    /** Plugs the Z1 into the USB port (the FTDI stand-in answers for it once it is opened). */
    public static void plugUsb() {
        UsbDevice z1 = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0xADA1, 0, 0, 0,
                "FTDI", "Z1", "1.0", new UsbConfiguration[0], "Z1001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "Z1001";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(z1, true);
    }

    /** Runs the main looper, with short sleeps for the app's threads, until the condition holds. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Sends the bytes as notifications of at most MTU - 3 bytes, as the radio does. */
    private void notifyApp(byte[] frame) {
        main.post(() -> {
            if (app == null) {
                return;
            }
            int chunk = BravolorBlueManager.getInstance().getMtu() - 3;
            for (int off = 0; off < frame.length; off += chunk) {
                byte[] part = new byte[Math.min(chunk, frame.length - off)];
                System.arraycopy(frame, off, part, 0, part.length);
                notifyChar.setValue(part);
                app.onCharacteristicChanged(gatt, notifyChar);
            }
        });
    }

    /** A command written by the app. */
    private void onCommand(byte[] frame) {
        synchronized (received) {
            received.add(frame);
        }
        if (frame.length < 6 || (frame[0] & 0xFF) != 0x23 || (frame[1] & 0xFF) != 0xE4) {
            return;
        }
        int msgId = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        byte[] payload = new byte[frame.length - 6];
        System.arraycopy(frame, 6, payload, 0, payload.length);
        z2.onCommand(msgId, payload);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));

        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic read = notifying(READ);
        service.addCharacteristic(write);
        service.addCharacteristic(read);
        service.addCharacteristic(notifying(IMAGE));

        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic batteryChar = notifying(BATTERY);
        batteryChar.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(batteryChar);

        BluetoothGattService infoService = new BluetoothGattService(INFO_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        infoService.addCharacteristic(readable(SOFT_VERSION, bleVersion));
        infoService.addCharacteristic(readable(MODE, MODEL));

        for (BluetoothGattService s : new BluetoothGattService[]{service, batteryService, infoService}) {
            shadow.addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                shadow.allowCharacteristicNotification(c);
            }
        }
        main.post(() -> {
            if (powered) {
                gatt = newGatt;
                app = appCallback;
                notifyChar = read;
                appCallback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } else {
                // no answer from a switched-off device: the connection attempt fails
                appCallback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(BravolorBlueManager.DESC_CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private static BluetoothGattCharacteristic readable(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes(StandardCharsets.UTF_8));
        return c;
    }

    /**
     * Sits between the GATT shadow and the app's callback: writes reach the device, and the
     * shadow's own connection events (from disconnect()) are dropped, as a closed GATT sends none.
     */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback appCallback;

        Link(BluetoothGattCallback appCallback) {
            this.appCallback = appCallback;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
            // the device asks the app to read its BLE version once the link is up (432)
            z2.reply(432, 0, new byte[0]);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            appCallback.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(BATTERY)) {
                characteristic.setValue(new byte[]{(byte) battery});
            }
            appCallback.onCharacteristicRead(g, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (powered && characteristic.getUuid().equals(WRITE)) {
                onCommand(characteristic.getValue().clone());
            }
            appCallback.onCharacteristicWrite(g, characteristic, status);
        }
    }

    /** Drops the device singletons of an earlier test (their threads and EventBus registration). */
    private static void resetSingletons() {
        BravolorBlueManager old = ReflectionHelpers.getStaticField(BravolorBlueManager.class, "bravolorBlueManager");
        if (old != null) {
            EventBus.getDefault().unregister(old);
            old.setBleReadOrWriteCallback(null);
            Object sendThread = ReflectionHelpers.getField(old, "mSendThread");
            if (sendThread != null) {
                try {
                    Method close = sendThread.getClass().getDeclaredMethod("close");
                    close.setAccessible(true);
                    close.invoke(sendThread);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            ReflectionHelpers.setStaticField(BravolorBlueManager.class, "bravolorBlueManager", null);
        }
        BravolorDeviceManager oldManager = ReflectionHelpers.getStaticField(BravolorDeviceManager.class, "instance");
        Object otg = oldManager == null ? null : ReflectionHelpers.getField(oldManager, "otgManager");
        Object usbDevice = otg == null ? null : ReflectionHelpers.getField(otg, "ftDevice");
        if (usbDevice != null) {
            // a USB device left open keeps sweeping into the shared line buffer
            ReflectionHelpers.callInstanceMethod(usbDevice, "close");
        }
        ReflectionHelpers.setStaticField(BravolorDeviceManager.class, "instance", null);
        // the firmware managers keep the device manager and the screen of their time
        ReflectionHelpers.setStaticField(BravolorFatFimwareManager.class, "firmwareServiceManager", null);
        ReflectionHelpers.setStaticField(BravolorBleFimwareManager.class, "firmwareServiceManager", null);
    }
}
