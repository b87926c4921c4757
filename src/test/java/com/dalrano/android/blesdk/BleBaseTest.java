/*
 * Drives BleBase against a StandInLock under Robolectric. It waits on PrintingCallBack.await for
 * callback results and polls BleBase's fields for commands that answer only there. The tests cover
 * connecting and disconnecting, failing with no lock, reading and setting the code, versions and
 * bolt, a link lost mid-command, a changed key, and calls that fail at once. They also cover
 * commands split into writes of at most 20 bytes, and answers split or corrupted on the way back.
 * AppManager.manager and Protocol's parser are static, so setUp resets both before each test.
 */
package com.dalrano.android.blesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

import com.dalrano.android.blesdk.standin.StandInLock;

import example.LockExample.PrintingCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BleBaseTest {

    Context context;
    BluetoothDevice device;
    /**
     * Id 0A 1B 2C FF is read back as the code 0A1B2CFF, and version bytes 1, 2, 3, 4 are read back
     * as hardware 1.2 and firmware 3.4.
     */
    StandInLock lock = new StandInLock(new byte[] { 0x0A, 0x1B, 0x2C, (byte) 0xFF }, new byte[] { 1, 2, 3, 4 }, "Lock");
    PrintingCallBack callBack = new PrintingCallBack();
    BleBase bleBase;

    @Before
    public void setUp() {
        // This clears any link a previous test left in the static manager, so connect and the
        // one-device check start fresh.
        AppManager.manager = null;
        Protocol.InitBuf();
        context = RuntimeEnvironment.getApplication();
        device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        bleBase = new BleBase(callBack);
    }

    private void connect() throws InterruptedException {
        lock.attach(device);
        bleBase.bleConnect(device, context, "", "", "", false);
        assertEquals("bleConnectSuccess", callBack.await("bleConnect").getMsg());
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s, and fails the test if the condition never holds.
     * It does not idle the main Looper, so it only sees changes made off that Looper.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void connectsThenDisconnects() throws InterruptedException {
        connect();
        assertTrue(lock.notifying);
        BluetoothDevice other = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:66");
        // A second device is refused while one is already linked.
        bleBase.bleConnect(other, context, "", "", "", false);
        assertEquals("bleConnectFailed", callBack.await("bleConnect").getMsg());

        bleBase.disConnect();
        assertEquals("disConnectSuccess", callBack.await("disConnect").getMsg());
        // notifying being false shows that disConnect switched notification off on the lock.
        assertFalse(lock.notifying);
        assertNull(AppManager.manager.cubicBLEDevice);
    }

    @Test
    public void failsWithoutALock() throws InterruptedException {
        bleBase.disConnect();
        assertEquals("disConnectFailed", callBack.await("disConnect").getMsg());

        // No lock is attached yet, so the device never connects. The later connect shows that this
        // failure left nothing in the way.
        bleBase.bleConnect(device, context, "", "", "", false);
        ResultBean<?> connected = callBack.await("bleConnect");
        assertFalse(connected.isRet());
        assertEquals("bleConnectFailed", connected.getMsg());

        connect();
        assertTrue(lock.notifying);
    }

    @Test
    public void readsTheLockCode() throws InterruptedException {
        connect();
        bleBase.getLockCode();
        ResultBean<String> code = callBack.await("getLockCode");
        assertTrue(code.isRet());
        assertEquals("0A1B2CFF", code.getObj());
    }

    @Test
    public void initialisesTheLockCode() throws InterruptedException {
        connect();
        bleBase.initLockCode("0A1B2C3D");
        ResultBean<String> init = callBack.await("initLockCode");
        assertEquals("initLockCodeSuccess", init.getMsg());
        assertEquals("0A1B2C3D", init.getObj());
        assertArrayEquals(new byte[] { 0x0A, 0x1B, 0x2C, 0x3D }, lock.id);
    }

    @Test
    public void aMalformedLockCodeFails() throws InterruptedException {
        connect();
        // Six hex digits make only three bytes, so the call fails and returns an empty code.
        bleBase.initLockCode("0A1B2C");
        ResultBean<String> init = callBack.await("initLockCode");
        assertFalse(init.isRet());
        assertEquals("initLockCodeFailed", init.getMsg());
        assertEquals("", init.getObj());
    }

    @Test
    public void readsTheVersions() throws InterruptedException {
        connect();
        bleBase.getBleInfo();
        ResultBean<BleInfoEntity> info = callBack.await("getBleInfo");
        assertTrue(info.isRet());
        assertEquals("1.2", info.getObj().getHardwareVersion());
        assertEquals("3.4", info.getObj().getFirmwareVersion());
    }

    private SpringBolt lockState() throws InterruptedException {
        bleBase.getLockState();
        ResultBean<LockStateEntity> state = callBack.await("getLockState");
        assertTrue(state.isRet());
        return state.getObj().getSpringBoltStat();
    }

    private String openLock() throws InterruptedException {
        bleBase.openLock("", new Date(), new Date());
        return callBack.await("openLock").getMsg();
    }

    @Test
    public void opensTheLockAndReadsItsBolt() throws InterruptedException {
        connect();
        // Bolt 0 reads as RETRACTION, and 1, after openLock, reads as POPUP. The value 2, which
        // the lock reports in both data bytes, reads as UNKNOWN.
        assertEquals(SpringBolt.RETRACTION, lockState());
        assertEquals("openLockSuccess", openLock());
        assertEquals(SpringBolt.POPUP, lockState());
        lock.bolt = 2;
        assertEquals(SpringBolt.UNKNOWN, lockState());
    }

    @Test
    public void aLostLinkFailsTheWaitingCommandAndIsConnectedAnew() throws InterruptedException {
        connect();
        // With notification off, the lock's answer is dropped, so openLock stays pending. waitFor
        // shows the lock acted, and dropLink must then fail the pending command.
        lock.notifying = false;
        bleBase.openLock("", new Date(), new Date());
        waitFor(() -> lock.bolt == 1);
        lock.dropLink();
        assertEquals("openLockFailed", callBack.await("openLock").getMsg());

        connect();
        assertTrue(lock.notifying);
    }

    @Test
    public void aWrongKeyMakesOpenLockFail() throws InterruptedException {
        connect();
        // The lock now expects 1 2 3 4 while the key BleBase sends differs, so openLock is
        // refused. After reloadKey, the two keys match again.
        bleBase.setLockKey(new int[] { 1, 2, 3, 4 });
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, lock.key);
        assertEquals("openLockFailed", openLock());

        bleBase.reloadKey();
        assertEquals("openLockSuccess", openLock());
    }

    @Test
    public void unsupportedCallsFailAtOnce() throws InterruptedException {
        // No link is made here. Each of these calls answers with failure and the message made of
        // its name plus "is not supported".
        bleBase.getKeyCode();
        bleBase.setBleClock(new Date());
        bleBase.initKey();
        bleBase.setTask(Collections.emptyList(), Collections.emptyList(), new Date(), new Date(), 0);
        bleBase.readLog();
        bleBase.removeLog();
        for (String name : new String[] { "getKeyCode", "setBleClock", "initKey", "setTask", "readLog", "removeLog" }) {
            ResultBean<?> result = callBack.await(name);
            assertFalse(result.isRet());
            assertEquals(name + " is not supported", result.getMsg());
        }
    }

    @Test
    public void lockCommandsReachTheLockInWritesOfAtMost20Bytes() throws InterruptedException {
        connect();
        // Each effect is asserted right after the call with no wait, so the write reaches the lock
        // on this thread.
        bleBase.setLockId(new int[] { 1, 2, 3, 4 });
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, lock.id);
        bleBase.setLockArea(new int[] { 5, 6, 7, 8 });
        assertArrayEquals(new byte[] { 5, 6, 7, 8 }, lock.area);
        bleBase.setBuleToothName("Front door lock, hall 2");
        // The 23-character name arrives as its first 20 characters.
        assertEquals("Front door lock, hal", lock.name);
        bleBase.setBleUUID("0000ffe5-0000-1000-8000-00805f9b34fb", "0000ffe9-0000-1000-8000-00805f9b34fb", 2, new byte[] { (byte) 0xFE, 0x01 }, true, true);
        assertArrayEquals(new byte[] { (byte) 0xFE, 0x01 }, lock.channelUUIDs.get(2));

        lock.versions = new byte[] { 9, 8, 7, 6 };
        // ReadLockInfo and ReadLockState report only through BleBase's fields, so those fields are
        // polled. Bytes 9, 8, 7, 6 give 9.8 and 7.6.
        bleBase.ReadLockInfo();
        waitFor(() -> "9.8".equals(bleBase.hardware_ver) && "7.6".equals(bleBase.firmware_ver));
        lock.bolt = 1;
        bleBase.ReadLockState();
        waitFor(() -> bleBase.lockStatus == SpringBolt.POPUP);
    }

    @Test
    public void joinsSplitAnswersAndDropsABadXor() throws InterruptedException {
        connect();
        byte[] versions = StandInLock.frame((byte) 0x04, (byte) 5, (byte) 6, (byte) 7, (byte) 8);
        // The first three bytes, AA BB and the length, are held until the rest arrives. send calls
        // the GATT callback on this thread, so the field is checked at once.
        lock.send(Arrays.copyOf(versions, 3));
        assertEquals("", bleBase.hardware_ver);
        lock.send(Arrays.copyOfRange(versions, 3, versions.length));
        assertEquals("5.6", bleBase.hardware_ver);

        byte[] bolt = StandInLock.frame((byte) 0x03, (byte) 1, (byte) 1);
        // One flipped bit in the XOR byte makes BleBase drop the frame, so bolt 1 is not taken and
        // the status stays UNKNOWN.
        bolt[bolt.length - 1] ^= 0x10;
        lock.send(bolt);
        assertEquals(SpringBolt.UNKNOWN, bleBase.lockStatus);
    }
}
