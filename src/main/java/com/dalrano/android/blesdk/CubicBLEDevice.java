package com.dalrano.android.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.UUID;

// The lock's link: services and characteristics named by 16-bit UUIDs such as "ffe0", or in full.
public class CubicBLEDevice extends BLEDevice {

    public CubicBLEDevice(Context context, BluetoothDevice device) {
        super(context, device);
    }

    public void setNotification(String serviceUUID, String characteristicUUID, boolean enable) {
        setCharacteristicNotification(toUUID(serviceUUID, false), toUUID(characteristicUUID, false), enable);
    }

    public void writeValue(String serviceUUID, String characteristicUUID, byte[] value) {
        writeValue(serviceUUID, characteristicUUID, value, false, false);
    }

    public void writeValue(String serviceUUID, String characteristicUUID, byte[] value, boolean isServFull, boolean isCharFull) {
        writeValue(toUUID(serviceUUID, isServFull), toUUID(characteristicUUID, isCharFull), value);
    }

    // A 16-bit UUID stands in the Bluetooth base UUID.
    private static UUID toUUID(String uuid, boolean isFull) {
        return UUID.fromString(isFull ? uuid : "0000" + uuid + "-0000-1000-8000-00805f9b34fb");
    }
}
