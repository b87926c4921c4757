/*
 * Stand-in for the lock SDK's method interface, which the app framework that loads this driver
 * hands in; written from the methods that BleBase overrides.
 */
package cc.makepower.blesdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.Date;
import java.util.List;

public interface SdkMethodInterFace {

    void bleConnect(BluetoothDevice bluetoothDevice, Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice);

    void disConnect();

    void getLockCode();

    void getKeyCode();

    void getBleInfo();

    void getLockState();

    void setBleClock(Date CurrentDate);

    void initKey();

    void initLockCode(String LockCode);

    void openLock(String lockCode, Date startTime, Date endTime);

    void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime);

    void readLog();

    void removeLog();
}
