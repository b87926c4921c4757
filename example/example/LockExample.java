/*
 * What an app does with the SDK, run under Robolectric against the stand-in lock:
 *   mvn -B -q test -Dtest=LockExample
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.ResultBean;

import com.dalrano.android.blesdk.BleBase;
import com.dalrano.android.blesdk.standin.StandInLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LockExample {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's adapter gives a BluetoothDevice for the address, and the StandInLock must
        // be attached to it before bleConnect, because only links made after attach reach the
        // lock.
        BluetoothDevice device = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice("00:11:22:33:44:55");
        // The lock starts with id bytes 12 34 56 78, version bytes 1, 0, 2, 3 and the name Lock,
        // and its key begins as its factory key.
        new StandInLock(new byte[] { 0x12, 0x34, 0x56, 0x78 }, new byte[] { 1, 0, 2, 3 }, "Lock").attach(device);

        PrintingCallBack callBack = new PrintingCallBack();
        BleBase bleBase = new BleBase(callBack);

        // Every BleBase call answers through the callback on the main Looper. So each call is
        // followed by an await of the matching name before the next call is made.
        bleBase.bleConnect(device, context, "", "", "", false);
        callBack.await("bleConnect");
        // The code is read before and after initLockCode, so the two printed codes show the change
        // to 0A1B2C3D.
        bleBase.getLockCode();
        callBack.await("getLockCode");
        bleBase.initLockCode("0A1B2C3D");
        callBack.await("initLockCode");
        bleBase.getLockCode();
        callBack.await("getLockCode");
        bleBase.getBleInfo();
        callBack.await("getBleInfo");
        // The bolt is printed before and after openLock; with this lock it goes from RETRACTION to
        // POPUP.
        bleBase.getLockState();
        callBack.await("getLockState");
        bleBase.openLock("0A1B2C3D", new Date(), new Date());
        callBack.await("openLock");
        bleBase.getLockState();
        callBack.await("getLockState");
        // This call is not awaited, so the disConnect callback may never run before the test ends.
        bleBase.disConnect();
    }

    /** Prints each result and keeps it for await. */
    public static class PrintingCallBack implements SdkMethodInterCallBack {

        /**
         * There is one slot per callback name. A second result under a name overwrites the first,
         * and await removes the entry, so the next await of that name waits for a new result.
         */
        private final Map<String, ResultBean<?>> results = new HashMap<>();

        private void print(String name, ResultBean<?> result, Object obj) {
            System.out.println(name + ": " + result.isRet() + " " + result.getMsg() + (obj == null ? "" : " " + obj));
            results.put(name, result);
        }

        /** Idles the main Looper, where BleBase calls back, until the named result is in; null after 20 s. */
        @SuppressWarnings("unchecked")
        public <T> ResultBean<T> await(String name) throws InterruptedException {
            // This runs at most 2000 rounds of 10 ms, about 20 s. Each round runs what is queued
            // on the main Looper, and without that a callback posted there would not be delivered.
            for (int i = 0; i < 2000 && !results.containsKey(name); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // The cast is unchecked, so the caller's T must match the callback's type. On timeout
            // this returns null, and a caller that reads the result gets a NullPointerException.
            return (ResultBean<T>) results.remove(name);
        }

        public void bleConnectCallBack(ResultBean result) {
            print("bleConnect", result, null);
        }

        public void disConnectCallBack(ResultBean result) {
            print("disConnect", result, null);
        }

        public void getLockCodeCallBack(ResultBean<String> result) {
            print("getLockCode", result, result.getObj());
        }

        public void getKeyCodeCallBack(ResultBean<String> result) {
            print("getKeyCode", result, null);
        }

        public void getBleInfoCallBack(ResultBean<BleInfoEntity> result) {
            BleInfoEntity info = result.getObj();
            print("getBleInfo", result, "hardware " + info.getHardwareVersion() + ", firmware " + info.getFirmwareVersion());
        }

        public void getLockStateCallBack(ResultBean<LockStateEntity> result) {
            print("getLockState", result, result.getObj().getSpringBoltStat());
        }

        public void setBleClockCallBack(ResultBean result) {
            print("setBleClock", result, null);
        }

        public void initKeyCallBack(ResultBean<String> result) {
            print("initKey", result, null);
        }

        public void initLockCodeCallBack(ResultBean<String> result) {
            print("initLockCode", result, result.getObj());
        }

        public void openLockCallBack(ResultBean result) {
            print("openLock", result, null);
        }

        public void setTaskCallBack(ResultBean result) {
            print("setTask", result, null);
        }

        public void readLogCallBack(ResultBean result) {
            print("readLog", result, null);
        }

        public void removeLogCallBack(ResultBean result) {
            print("removeLog", result, null);
        }
    }
}
