/*
 * Stand-in for the BLE lock, a device these machines lack; test code on Robolectric's shadows.
 * Put behind a BluetoothDevice, it offers service ffe0 with notify characteristic ffe4 and service
 * ffe5 with write characteristic ffe9, and connects a moment after connectGatt. It joins the
 * packets written to ffe9 into AA BB frames, acts on each with its own state, and answers on ffe4
 * from another thread while notification is on. It can drop the link, as a lock gone out of range.
 */
package com.dalrano.android.blesdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.linkit.common.Convert;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StandInLock {

    static final byte DONE = 1;
    static final byte REFUSED = 0;
    static final byte[] FACTORY_KEY = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };

    public byte[] id;
    public byte[] key = FACTORY_KEY.clone();
    public byte[] area = new byte[4];
    public byte[] versions; // hardware high, low, firmware high, low
    public String name;
    public int bolt = 0; // 0 retracted, 1 popped up; the door goes with it
    public final Map<Integer, byte[]> channelUUIDs = new HashMap<>();
    public volatile boolean notifying = false;

    private final BluetoothGattService ffe0 = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService ffe5 = new BluetoothGattService(uuid("ffe5"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic ffe4 = new BluetoothGattCharacteristic(uuid("ffe4"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    public StandInLock(byte[] id, byte[] versions, String name) {
        this.id = id;
        this.versions = versions;
        this.name = name;
        ffe4.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        ffe0.addCharacteristic(ffe4);
        ffe5.addCharacteristic(new BluetoothGattCharacteristic(uuid("ffe9"), BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    static UUID uuid(String shortUUID) {
        return UUID.fromString("0000" + shortUUID + "-0000-1000-8000-00805f9b34fb");
    }

    /** Puts this lock behind the device: each GATT link made to it reaches the lock. */
    public void attach(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> connect(gatt, device.getAddress()));
    }

    private void connect(BluetoothGatt newGatt, String address) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(ffe0);
        shadow.addDiscoverableService(ffe5);
        shadow.allowCharacteristicNotification(ffe4);
        gatt = newGatt;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                receive(characteristic.getValue());
                app.onCharacteristicWrite(g, characteristic, status);
            }
        });
        new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            shadow.notifyConnection(address);
        }).start();
    }

    /** Drops the link: the app hears that it is disconnected. */
    public void dropLink() {
        shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
    }

    /** Notifies the packet on ffe4, if notification is on. */
    public synchronized void send(byte[] packet) {
        if (notifying) {
            ffe4.setValue(packet);
            app.onCharacteristicChanged(gatt, ffe4, packet);
        }
    }

    private void receive(byte[] packet) {
        if (packet.length > 20) {
            return; // longer than a write can be at BLE's default MTU
        }
        received.write(packet, 0, packet.length);
        byte[] buf = received.toByteArray();
        if (buf.length >= 3 && buf.length >= (buf[2] & 0xFF) + 3) {
            received.reset();
            byte[] answer = act(Arrays.copyOf(buf, (buf[2] & 0xFF) + 3));
            if (answer != null) {
                new Thread(() -> send(answer)).start();
            }
        }
    }

    private byte[] act(byte[] frame) {
        byte cmd = frame[3];
        if (cmd != 0x09 && cmd != 0x0C && !Arrays.equals(Arrays.copyOfRange(frame, 4, 8), key)) {
            return frame(cmd, REFUSED);
        }
        switch (cmd) {
            case 0x01:
                bolt = 1;
                return frame(cmd, DONE);
            case 0x02:
                return frame(cmd, id);
            case 0x03:
                return frame(cmd, (byte) bolt, (byte) bolt);
            case 0x04:
                return frame(cmd, versions);
            case 0x05:
                name = new String(frame, 8, frame.length - 9, StandardCharsets.US_ASCII);
                return frame(cmd, DONE);
            case 0x06:
                return frame(cmd, Arrays.copyOf(name.getBytes(StandardCharsets.US_ASCII), 12));
            case 0x07:
                id = Arrays.copyOfRange(frame, 8, 12);
                return frame(cmd, DONE);
            case 0x08:
                key = Arrays.copyOfRange(frame, 8, 12);
                return frame(cmd, DONE);
            case 0x09:
                key = FACTORY_KEY.clone();
                return frame(cmd, DONE);
            case 0x0A:
                return frame(cmd, area);
            case 0x0B:
                area = Arrays.copyOfRange(frame, 8, 12);
                return frame(cmd, DONE);
            case 0x0C:
                channelUUIDs.put((int) frame[8], Arrays.copyOfRange(frame, 9, frame.length - 1));
                return frame(cmd, DONE);
            default:
                return null;
        }
    }

    /** AA BB len cmd data xor, as the lock protocol frames it. */
    public static byte[] frame(byte cmd, byte... data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xBB;
        frame[2] = (byte) (data.length + 2);
        frame[3] = cmd;
        System.arraycopy(data, 0, frame, 4, data.length);
        frame[frame.length - 1] = Convert.getXor(frame, 2, frame.length - 1);
        return frame;
    }
}
