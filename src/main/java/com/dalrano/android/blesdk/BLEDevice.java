/*
 * Opens one GATT link as soon as it is constructed and turns the link's callbacks into Intents for
 * a single delegate: a connection, a successful service discovery, a disconnection and each
 * notified value, the last carrying the characteristic's bytes under EXTRA_DATA. Connecting starts
 * service discovery, so the delegate hears CONNECTED and then, if discovery succeeds,
 * SERVICES_DISCOVERED. Writes and notification changes find the characteristic through its service
 * on the same link, and do nothing when either is missing. Events that arrive before
 * setBLEBroadcastDelegate are dropped.
 */
package com.dalrano.android.blesdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

// One GATT link to a device; hands each of its events to the delegate as an Intent.
public class BLEDevice {

    /**
     * macAddress is the linked device's address. UUID is the notified characteristic's UUID, or
     * empty for connection events.
     */
    public interface RFStarBLEBroadcastReceiver {
        void onReceive(Context context, Intent intent, String macAddress, String UUID);
    }

    static final String ACTION_GATT_CONNECTED = "com.rfstar.kevin.service.ACTION_GATT_CONNECTED";
    static final String ACTION_GATT_DISCONNECTED = "com.rfstar.kevin.service.ACTION_GATT_DISCONNECTED";
    static final String ACTION_GATT_SERVICES_DISCOVERED = "com.rfstar.kevin.service.ACTION_GATT_SERVICES_DISCOVERED";
    static final String ACTION_DATA_AVAILABLE = "com.rfstar.kevin.service.ACTION_DATA_AVAILABLE";
    static final String EXTRA_DATA = "com.rfstar.kevin.service.EXTRA_DATA";

    /**
     * This is the standard Client Characteristic Configuration descriptor, which is written to
     * switch the device's notifications on or off.
     */
    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothGatt gatt;
    private RFStarBLEBroadcastReceiver delegate = null;

    public BLEDevice(Context context, BluetoothDevice device) {
        this.context = context;
        this.device = device;
        // autoConnect is false, so this is a direct connection attempt. The link lives as long as
        // this object and is never reopened.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void setBLEBroadcastDelegate(RFStarBLEBroadcastReceiver delegate) {
        this.delegate = delegate;
    }

    public void disconnectedDevice() {
        gatt.disconnect();
        // close after disconnect releases the link for good, so a new BLEDevice is needed to
        // connect again.
        gatt.close();
    }

    // Turns notification on or off, on the phone and in the device's client configuration.
    protected void setCharacteristicNotification(UUID serviceUUID, UUID characteristicUUID, boolean enable) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return;
        }
        // Both steps are needed. The local flag lets notifications reach onCharacteristicChanged,
        // while the descriptor write tells the device to send them; without the descriptor, only
        // the local half happens.
        gatt.setCharacteristicNotification(characteristic, enable);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    // Writes the bytes to the characteristic; one that the device lacks is passed over.
    protected void writeValue(UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(serviceUUID, characteristicUUID);
        if (characteristic == null) {
            return;
        }
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGattService service = gatt.getService(serviceUUID);
        return service == null ? null : service.getCharacteristic(characteristicUUID);
    }

    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        String uuid = "";
        if (characteristic != null) {
            // The value is read when the callback runs, so it carries the bytes that were just
            // notified.
            intent.putExtra(EXTRA_DATA, characteristic.getValue());
            uuid = characteristic.getUuid().toString();
        }
        if (delegate != null) {
            delegate.onReceive(context, intent, device.getAddress(), uuid);
        }
    }

    /**
     * Only these three callbacks are overridden, so completed writes, descriptor writes and reads
     * raise no event.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED, null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery raises no event, so the delegate keeps waiting.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, null);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };
}
