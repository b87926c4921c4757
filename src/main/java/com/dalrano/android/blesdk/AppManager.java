package com.dalrano.android.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

// Holds the lock link that BleBase drives: one device at a time.
public class AppManager {

    public static AppManager manager = null;

    public Context context;
    public BluetoothDevice bluetoothDevice = null;
    public CubicBLEDevice cubicBLEDevice = null;

    public AppManager(Context context) {
        this.context = context;
    }
}
