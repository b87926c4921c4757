/*
 * Opens a CubicBLEDevice straight onto a StandInLock and checks, in order, each event the delegate
 * gets: connected, services discovered, one notified answer, then disconnected. Notification
 * switched on and off through the short UUIDs ffe0 and ffe4 must reach the lock's descriptor.
 */
package com.dalrano.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import com.dalrano.android.blesdk.standin.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class CubicBLEDeviceTest {

    @Test
    public void handsEachGattEventToTheDelegate() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        byte[] versions = { 1, 2, 3, 4 };
        StandInLock lock = new StandInLock(new byte[4], versions, "Lock");
        lock.attach(device);
        List<Intent> events = new CopyOnWriteArrayList<>();
        List<String> uuids = new CopyOnWriteArrayList<>();

        CubicBLEDevice link = new CubicBLEDevice(context, device);
        // The delegate is set after construction. The lock connects about 300 ms after
        // connectGatt, so the two link events are not missed.
        link.setBLEBroadcastDelegate((ctx, intent, macAddress, uuid) -> {
            assertEquals("00:11:22:33:44:55", macAddress);
            events.add(intent);
            uuids.add(uuid);
        });
        BleBaseTest.waitFor(() -> events.size() == 2);
        assertEquals(BLEDevice.ACTION_GATT_CONNECTED, events.get(0).getAction());
        assertEquals(BLEDevice.ACTION_GATT_SERVICES_DISCOVERED, events.get(1).getAction());

        link.setNotification("ffe0", "ffe4", true);
        assertTrue(lock.notifying);
        // FF FF FF FF is the lock's starting key, so the lock answers command 04 with its version
        // bytes.
        byte[] readVersions = StandInLock.frame((byte) 0x04, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
        link.writeValue("ffe0", "ffe9", readVersions);
        // Service ffe0 has no ffe9, so the first write is passed over and only the second reaches
        // the lock. That is why exactly one answer, the third event, arrives.
        link.writeValue("ffe5", "ffe9", readVersions);
        BleBaseTest.waitFor(() -> events.size() == 3);
        assertEquals(BLEDevice.ACTION_DATA_AVAILABLE, events.get(2).getAction());
        assertArrayEquals(StandInLock.frame((byte) 0x04, versions), events.get(2).getByteArrayExtra(BLEDevice.EXTRA_DATA));
        assertTrue(uuids.get(2).contains("ffe4"));

        link.setNotification("ffe0", "ffe4", false);
        assertFalse(lock.notifying);
        link.disconnectedDevice();
        // The disconnection event is checked at once, with no wait.
        assertEquals(BLEDevice.ACTION_GATT_DISCONNECTED, events.get(3).getAction());
    }
}
