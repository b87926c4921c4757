/*
 * Drives a Bluetooth LE lock through the SdkMethodInterFace calls. bleConnect, getLockCode,
 * getBleInfo, getLockState, initLockCode and openLock each start a worker thread that blocks on
 * cmdEvent until onReceive or a decoded reply notifies it, or the wait times out. The worker then
 * stores its ResultBean in a field and posts a message, so handler delivers the result to
 * bleCallBack on the thread that built this object. Incoming bytes arrive through onReceive, are
 * cut into frames by analyzeData and decoded by processData, which fills shared fields such as
 * lockId, the versions and lockStatus. The link lives in the static AppManager.manager, which
 * bleConnect creates and fills, so it must succeed before a command can reach the lock.
 */
package com.dalrano.android.blesdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cc.makepower.blesdk.SdkMethodInterCallBack;
import cc.makepower.blesdk.SdkMethodInterFace;
import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.ResultBean;
import cc.makepower.blesdk.bean.SpringBolt;

import com.linkit.common.Convert;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Implements both the SDK call interface and the device broadcast receiver, so one instance issues
 * the commands and also receives the replies that complete them.
 */
public class BleBase implements SdkMethodInterFace, BLEDevice.RFStarBLEBroadcastReceiver {

    /**
     * Receives every result; the unsupported calls and disConnect invoke it directly on the
     * caller's thread, the other calls through handler.
     */
    SdkMethodInterCallBack bleCallBack = null;
    /**
     * Four bytes copied into bytes 4 to 7 of each keyed command frame; they start as 0xFF each.
     */
    byte[] mLockKey = { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
    /**
     * Raw ID bytes from the last command 0x02 reply, turned into lockId.
     */
    byte[] mLockID = new byte[4];
    /**
     * Decimals joined by dashes, e.g. bytes 0xC0 0xA8 0x01 0x0A give "192-168-1-10"; getLockCode
     * turns it into hex.
     */
    private String lockId = "";
    private String buleToothName = "";
    /**
     * Set from the command 0x04 reply as "major.minor" decimals; getBleInfo reports them even when
     * a read fails, so they may hold values from an earlier read.
     */
    String hardware_ver = "";
    String firmware_ver = "";
    /**
     * Last bolt state decoded from a command 0x03 reply.
     */
    SpringBolt lockStatus = SpringBolt.UNKNOWN;
    /**
     * Tail of a frame that was cut across notifications; analyzeData prepends it to the next
     * chunk.
     */
    byte[] lastDataBuf = null;

    /**
     * cmdOk and cmdEvent form the hand-off between a waiting command thread and the receive path:
     * the waiter clears cmdOk, sends and waits on cmdEvent; the receiver sets cmdOk and notifies.
     */
    boolean cmdOk = false;
    Object cmdEvent = new Object();
    /**
     * Reply timeout in milliseconds for the lock commands; the connect wait uses 10000 instead.
     */
    int tsWait = 5000;

    final int SET_UUID = 0x01;

    /**
     * Filled with the area bytes of a command 0x0A reply; areaCode holds them as decimals joined
     * by dashes, like lockId.
     */
    byte[] mLockArea = new byte[4];
    private String areaCode = "";

    /**
     * handler is built during this same construction, so its no-argument Handler binds to the
     * constructing thread's Looper and callbacks run there.
     */
    public BleBase(SdkMethodInterCallBack bleCallBack) {
        this.bleCallBack = bleCallBack;
    }

    /**
     * Context of the latest bleConnect call.
     */
    Context ctx = null;

    /**
     * Each rs field is written by a worker thread just before it posts the matching message, and
     * read by handler when it delivers that message.
     */
    ResultBean rsBleConnect = null;
    ResultBean<String> rsGetLockCode = null;
    ResultBean<BleInfoEntity> rsGetBleInfo = null;
    ResultBean<LockStateEntity> rsGetLockState = null;
    ResultBean<String> rsInitLockCode = null;
    ResultBean rsOpenLock = null;
    /**
     * Message codes that handler maps to the callback of the same call.
     */
    private final int BLE_CONNECT = 1;
    private final int GET_LOCK_CODE = 2;
    private final int GET_BLE_INFO = 3;
    private final int GET_LOCK_STATE = 4;
    private final int INIT_LOCK_CODE = 5;
    private final int OPEN_LOCK = 6;

    /**
     * Starts a worker that opens the link. With no device held it builds a CubicBLEDevice,
     * registers this object for its broadcasts and waits up to 10 s for the services-discovered
     * event in onReceive to set cmdOk. With a device already held it reports success only when the
     * same BluetoothDevice is asked for.
     */
    @Override
    public void bleConnect(final BluetoothDevice bluetoothDevice, final Context context, String secretKey, String secretLock, String userID, boolean isKeyDevice) {

        ctx = context;

        // AppManager.manager is created once and then shared by every later call.
        if (AppManager.manager == null) {
            AppManager.manager = new AppManager(context);
        }

        Thread thBleConnect = new Thread(new Runnable() {
            public void run() {

                ResultBean rsBConnect = new ResultBean();
                try {

                    if (AppManager.manager.cubicBLEDevice == null)
                    {
                        AppManager.manager.bluetoothDevice = bluetoothDevice;
                        AppManager.manager.cubicBLEDevice = new CubicBLEDevice(context, bluetoothDevice);
                        // Registration makes onReceive see the GATT events and data of this
                        // device.
                        AppManager.manager.cubicBLEDevice.setBLEBroadcastDelegate(BleBase.this);

                        rsBleConnect = null;
                        // Woken by onReceive: services discovered sets cmdOk, a disconnect clears
                        // it; after 10 s with neither, cmdOk stays false.
                        synchronized (cmdEvent) {
                            try {
                                cmdOk = false;
                                cmdEvent.wait(10000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                        if (cmdOk) {

                            rsBConnect.setRet(true);
                            rsBConnect.setMsg("bleConnectSuccess");
                        } else {
                            // A timed-out attempt releases the half-open device, so the next
                            // bleConnect takes the new-device branch again.
                            letGoOfDevice();
                            rsBConnect.setRet(false);
                            rsBConnect.setMsg("bleConnectFailed");
                        }

                    }
                    else
                    {
                        // Asking for another device while one is held fails rather than switching;
                        // disConnect has to run first.
                        boolean sameDevice = bluetoothDevice.equals(AppManager.manager.bluetoothDevice);
                        rsBConnect.setRet(sameDevice);
                        rsBConnect.setMsg(sameDevice ? "bleConnectSuccess" : "bleConnectFailed");
                    }
                    // The result is stored before the message is sent, because handler reads the
                    // field when it runs.
                    rsBleConnect = rsBConnect;
                    Message msg = new Message();
                    msg.what = BLE_CONNECT;
                    handler.sendMessage(msg);
                }
                catch (Exception e) {

                    // Any exception still produces a failed result for the callback.
                    Log.e("bleconnect", "bleConnectFailed", e);
                    rsBConnect.setRet(false);
                    rsBConnect.setMsg("bleConnectFailed");
                    rsBleConnect = rsBConnect;
                    handler.sendEmptyMessage(BLE_CONNECT);
                }
            }
        });
        thBleConnect.start();
    }


    /**
     * Runs on the caller's thread and reports at once: it turns notifications off, lets go of the
     * device and resets Protocol's buffer. With no device held it still reports success; an
     * exception, e.g. when AppManager.manager was never created, reports failure.
     */
    @Override
    public void disConnect() {

        ResultBean rsDisConnect = new ResultBean();
        try {
            if (AppManager.manager.cubicBLEDevice != null) {
                AppManager.manager.cubicBLEDevice.setNotification("ffe0", "ffe4", false);
                letGoOfDevice();
                Protocol.InitBuf();
            }
            rsDisConnect.setRet(true);
            rsDisConnect.setMsg("disConnectSuccess");
        }
        catch (Exception e) {
            rsDisConnect.setRet(false);
            rsDisConnect.setMsg("disConnectFailed");
        }

        bleCallBack.disConnectCallBack(rsDisConnect);
    }

    // Closes the link and forgets it; the field is cleared first, as closing may report the disconnect at once.
    private void letGoOfDevice() {
        CubicBLEDevice device = AppManager.manager.cubicBLEDevice;
        AppManager.manager.cubicBLEDevice = null;
        if (device != null) {
            device.disconnectedDevice();
        }
    }

    /**
     * Like disConnect, but then waits up to 10 s on cmdEvent and returns whether cmdOk was true
     * when the wait ended; it returns true when no device is held and false on exception.
     */
    private boolean closeBle()
    {
        boolean rt = true;
        try {

            if (AppManager.manager.cubicBLEDevice != null) {
                AppManager.manager.cubicBLEDevice.setNotification("ffe0", "ffe4", false);
                AppManager.manager.cubicBLEDevice.disconnectedDevice();
                AppManager.manager.cubicBLEDevice = null;
                Protocol.InitBuf();

                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;
                        cmdEvent.wait(10 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rt = true;
                } else {
                    rt = false;
                }
            }       
        }
        catch(Exception e) {
            rt = false;
        }

        return rt;
    }

    /**
     * Reads the lock ID with command 0x02 on a worker and reports it as eight hex digits, e.g.
     * lockId "192-168-1-10" becomes "C0A8010A"; on timeout the object is an empty string.
     */
    @Override
    public void getLockCode() {

        Thread thGetCodeLock = new Thread(new Runnable() {
            public void run() {

                rsGetLockCode = null;
                ResultBean<String> rsCode = new ResultBean<String>();

                try {
                    // Adds one second to every lock-code read before the 5 s reply wait starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The frame is sent while holding cmdEvent, so the receive path cannot notify
                // until wait has released the lock, and a fast reply is not missed.
                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;
                        getLockID();
                        cmdEvent.wait(tsWait);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rsCode.setRet(true);
                    rsCode.setMsg("getLockCodeSuccess");
                    // lockId holds the last decoded reply; if conversion fails the object is an
                    // empty string.
                    rsCode.setObj(lockCodeToFjtt(lockId));

                } else {
                    rsCode.setRet(false);
                    rsCode.setMsg("getLockCodeFailed");
                    rsCode.setObj("");
                }

                rsGetLockCode = rsCode;
                Message msg = new Message();
                msg.what = GET_LOCK_CODE;
                handler.sendMessage(msg);
            }
        });
        thGetCodeLock.start();
    }

    /**
     * Not supported: reports failure with an empty object at once on the caller's thread.
     */
    @Override
    public void getKeyCode() {
        ResultBean<String> rs = new ResultBean<String>();
        rs.setRet(false);
        rs.setMsg("getKeyCode is not supported");
        rs.setObj("");

        bleCallBack.getKeyCodeCallBack(rs);
    }

    /**
     * Sends command 0x04 and reports the hardware and firmware versions; on failure the entity
     * still carries whatever versions an earlier reply left, or empty strings if none.
     */
    @Override
    public void getBleInfo() {

        Thread thGetBle = new Thread(new Runnable() {
            public void run() {

                rsGetBleInfo = null;
                ResultBean<BleInfoEntity> rsBle = new ResultBean<BleInfoEntity>();
                BleInfoEntity bl = new BleInfoEntity();

                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;
                        ReadLockInfo();
                        // A timeout or a disconnect leaves cmdOk false; a reply with a bad
                        // checksum also ends in a timeout.
                        cmdEvent.wait(tsWait);
                    }
                    catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rsBle.setRet(true);
                    rsBle.setMsg("getBleInfoSuccess");

                    bl.setFirmwareVersion(firmware_ver);
                    bl.setHardwareVersion(hardware_ver);
                    rsBle.setObj(bl);

                } else {
                    rsBle.setRet(false);
                    rsBle.setMsg("getBleInfoFailed");
                    bl.setFirmwareVersion(firmware_ver);
                    bl.setHardwareVersion(hardware_ver);
                    rsBle.setObj(bl);
                }

                rsGetBleInfo = rsBle;
                Message msg = new Message();
                msg.what = GET_BLE_INFO;
                handler.sendMessage(msg);

            }
        });
        thGetBle.start();
    }

    /**
     * Sends command 0x03 and reports the bolt state; on timeout the entity carries the previous
     * lockStatus, which starts as UNKNOWN.
     */
    @Override
    public void getLockState() {

        Thread thGetLockState = new Thread(new Runnable() {
            public void run() {

                rsGetLockState = null;
                ResultBean<LockStateEntity> rsBle = new ResultBean<LockStateEntity>();
                LockStateEntity bl = new LockStateEntity();

                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;
                        ReadLockState();
                        cmdEvent.wait(tsWait);
                    }
                    catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rsBle.setRet(true);
                    rsBle.setMsg("getLockStateSuccess");

                    bl.setSpringBoltStat(lockStatus);
                    rsBle.setObj(bl);

                } else {
                    rsBle.setRet(false);
                    rsBle.setMsg("getLockStateFailed");
                    bl.setSpringBoltStat(lockStatus);
                    rsBle.setObj(bl);
                }

                rsGetLockState = rsBle;
                Message msg = new Message();
                msg.what = GET_LOCK_STATE;
                handler.sendMessage(msg);
            }
        });
        thGetLockState.start();
    }

    /**
     * Not supported: reports failure at once on the caller's thread.
     */
    @Override
    public void setBleClock(Date CurrentDate) {
        ResultBean rs = new ResultBean();
        rs.setRet(false);
        rs.setMsg("setBleClock is not supported");

        bleCallBack.setBleClockCallBack(rs);
    }

    /**
     * Not supported: reports failure with an empty object at once on the caller's thread.
     */
    @Override
    public void initKey() {
        ResultBean<String> rs = new ResultBean<String>();
        rs.setRet(false);
        rs.setMsg("initKey is not supported");
        rs.setObj("");

        bleCallBack.initKeyCallBack(rs);
    }

    /**
     * Takes eight hex digits, e.g. "C0A8010A", converts them to 192, 168, 1, 10 and writes those
     * with command 0x07; success echoes the given code. An unparsable code makes fjttToLockCode
     * return "", whose single empty part throws NumberFormatException before any frame is sent, so
     * failure is reported without waiting.
     */
    @Override
    public void initLockCode(String lockCode) {

        Thread thInitLockCode = new Thread(new Runnable() {
            public void run() {

                rsInitLockCode = null;
                ResultBean<String> rsBle = new ResultBean<String>();
                String localLockCode = fjttToLockCode(lockCode);

                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;

                        int[] lockIDs = new int[4];
                        String[] splitStr = localLockCode.split("-");
                        // Values are cast to byte in setLockId, so only the low eight bits of each
                        // part are sent.
                        for (int i = 0; i < splitStr.length; i++) {
                            lockIDs[i] = Integer.parseInt(splitStr[i]);
                        }

                        setLockId(lockIDs);

                        // Waits for the status reply to command 0x07.
                        cmdEvent.wait(tsWait);
                    }
                    catch (InterruptedException | NumberFormatException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rsBle.setRet(true);
                    rsBle.setMsg("initLockCodeSuccess");

                    rsBle.setObj(lockCode);

                } else {
                    rsBle.setRet(false);
                    rsBle.setMsg("initLockCodeFailed");
                    rsBle.setObj("");
                }
                rsInitLockCode = rsBle;
                Message msg = new Message();
                msg.what = INIT_LOCK_CODE;
                handler.sendMessage(msg);

            }
        });
        thInitLockCode.start();
    }

    /**
     * Sends command 0x01 with mLockKey and reports whether the reply's status byte was 0x01.
     */
    @Override
    public void openLock(String lockCode, Date startTime, Date endTime) {

        Thread thOpenLock = new Thread(new Runnable() {
            public void run() {

                rsOpenLock = null;
                ResultBean rsBle = new ResultBean();

                synchronized (cmdEvent) {
                    try {
                        cmdOk = false;

                        openDoor();

                        cmdEvent.wait(tsWait);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }

                if (cmdOk) {

                    rsBle.setRet(true);
                    rsBle.setMsg("openLockSuccess");

                } else {
                    rsBle.setRet(false);
                    rsBle.setMsg("openLockFailed");
                }

                rsOpenLock = rsBle;
                Message msg = new Message();
                msg.what = OPEN_LOCK;
                handler.sendMessage(msg);

            }
        });
        thOpenLock.start();
    }

    /**
     * Not supported: reports failure at once on the caller's thread.
     */
    @Override
    public void setTask(List<String> lockCodes, List<String> Areas, Date startTime, Date endTime, int offLineTime) {
        ResultBean rs = new ResultBean();
        rs.setRet(false);
        rs.setMsg("setTask is not supported");

        bleCallBack.setTaskCallBack(rs);
    }

    /**
     * Not supported: reports failure at once on the caller's thread.
     */
    @Override
    public void readLog() {
        ResultBean rs = new ResultBean();
        rs.setRet(false);
        rs.setMsg("readLog is not supported");

        bleCallBack.readLogCallBack(rs);
    }

    /**
     * Not supported: reports failure at once on the caller's thread.
     */
    @Override
    public void removeLog() {
        ResultBean rs = new ResultBean();
        rs.setRet(false);
        rs.setMsg("removeLog is not supported");

        bleCallBack.removeLogCallBack(rs);
    }

    /**
     * Turns "a-b-c-d" into two upper-case hex digits per part. ORing with 0xffffff00 makes
     * toHexString return eight characters and substring(6) keeps the last two, so 10 gives "0A"
     * and 192 gives "C0". Only the low eight bits of each part survive, e.g. 300 gives "2C"; null
     * or malformed input gives "".
     */
    private String lockCodeToFjtt(String lockCode) {
        String rt = "";

        try {
            String[] splitStr = lockCode.split("-");
            for (int i = 0; i < splitStr.length; i++) {
                rt += Integer.toHexString(0xffffff00 | Integer.valueOf(splitStr[i])).substring(6).toUpperCase();
            }
        } catch (Exception e) {
            rt = "";
        }

        return rt;
    }

    /**
     * Reverses lockCodeToFjtt: the hex pairs at 0–1, 2–3 and 4–5 and everything from index 6 on
     * become decimals joined by dashes, so "C0A8010A" gives "192-168-1-10". Fewer than seven
     * characters, null or non-hex text gives "".
     */
    private String fjttToLockCode(String fjttCode) {
        String rt = "";

        try {
            rt = Integer.valueOf(fjttCode.substring(0, 2), 16) + "-" + Integer.valueOf(fjttCode.substring(2, 4), 16) + "-" + Integer.valueOf(fjttCode.substring(4, 6), 16) + "-" + Integer.valueOf(fjttCode.substring(6), 16);
        } catch (Exception e) {
            rt = "";
        }

        return rt;
    }

    /**
     * Called for link events and incoming data; each branch either settles the waiting call or
     * feeds the frame parser.
     */
    @Override
    public void onReceive(Context context, Intent intent, String macAddress, String UUID) {

        try {
            final String action = intent.getAction();
            if (BLEDevice.ACTION_GATT_CONNECTED.equals(action)) {
                Log.d("APPMANAGER_TAG", "111111111 连接完成");

            } else if (BLEDevice.ACTION_GATT_DISCONNECTED.equals(action)) {
                Log.d("APPMANAGER_TAG", "111111111 连接断开");

                // A lost link fails the command that waits and is let go, so that bleConnect connects anew.
                cmdOk = false;
                letGoOfDevice();
                synchronized (cmdEvent) {
                    cmdEvent.notify();
                }

            } else if (BLEDevice.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

                // Notifications on ffe4 are turned on before the connect waiter is released, since
                // lock replies arrive there.
                AppManager.manager.cubicBLEDevice.setNotification("ffe0", "ffe4", true);

                // Services discovered is the event bleConnect counts as a successful connection.
                cmdOk = true;
                synchronized (cmdEvent) {
                    cmdEvent.notify();
                }

            } else if (BLEDevice.ACTION_DATA_AVAILABLE.equals(action)) {

                //接受数据
                byte[] data = intent.getByteArrayExtra(BLEDevice.EXTRA_DATA);

                // Only data from a characteristic whose UUID contains "ffe4" is parsed as lock
                // frames.
                if (UUID.contains("ffe4")) {
                    try {
                        analyzeData(data);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands each stored result to the callback matching the message code; exceptions thrown by a
     * callback are swallowed here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case BLE_CONNECT:
                        bleCallBack.bleConnectCallBack(rsBleConnect);
                        break;
                    case GET_LOCK_CODE:
                        bleCallBack.getLockCodeCallBack(rsGetLockCode);
                        break;
                    case GET_BLE_INFO:
                        bleCallBack.getBleInfoCallBack(rsGetBleInfo);
                        break;
                    case GET_LOCK_STATE:
                        bleCallBack.getLockStateCallBack(rsGetLockState);
                        break;
                    case INIT_LOCK_CODE:
                        bleCallBack.initLockCodeCallBack(rsInitLockCode);
                        break;
                    case OPEN_LOCK:
                        bleCallBack.openLockCallBack(rsOpenLock);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {

            }
        }
    };

    /**
     * Splits the byte stream into frames. A frame starts with 0xAA directly followed by 0xBB, and
     * its third byte counts the bytes after it, so the whole frame is that count plus 3. Complete
     * frames go to processData; an incomplete one, from its 0xAA on, is kept in lastDataBuf and
     * joined with the next chunk. Example: a 5-byte chunk AA BB 06 02 x is kept, and a following
     * 4-byte chunk completes the 9-byte frame.
     */
    private void analyzeData(byte[] datas) {

        boolean beginAA = false;
        boolean beginBB = false;
        int idxStart = 0;
        int idxEnd = 0;
        int len = 0;

        byte[] totalBuf = datas;
        int totalLen = datas.length;
        // Joins the saved tail with the new chunk, so a frame cut across notifications is parsed
        // whole.
        if (lastDataBuf != null) {
            totalBuf = new byte[lastDataBuf.length + datas.length];
            System.arraycopy(lastDataBuf, 0, totalBuf, 0, lastDataBuf.length);
            System.arraycopy(datas, 0, totalBuf, lastDataBuf.length, datas.length);

            totalLen = totalBuf.length;
            lastDataBuf = null;
        }

        for (int i = 0; i < totalLen; i++) {

            // Each 0xAA restarts the candidate frame, so for AA AA BB the second 0xAA is taken as
            // the start.
            if (totalBuf[i] == (byte) 0xAA) {
                beginAA = true;
                idxStart = i;
            } else if (totalBuf[i] == (byte) 0xBB) {

                if (beginAA == true) {

                    // 0xBB was the last byte, so the length byte has not arrived yet.
                    if (i + 1 >= totalLen) {

                        lastDataBuf = new byte[totalLen - idxStart];
                        System.arraycopy(totalBuf, idxStart, lastDataBuf, 0, lastDataBuf.length);
                        idxStart = 0;
                        idxEnd = 0;
                        beginAA = false;
                        beginBB = false;
                        break;
                    }
                    len = totalBuf[i + 1] & 0xFF;

                    // The frame ends at index i + 1 + len; when that is not below totalLen the
                    // rest is awaited, e.g. i = 1, len = 6 and 5 bytes in hand give 8 ≥ 5.
                    if ((i + 1 + len) >= (totalLen)) {  //超过总长

                        lastDataBuf = new byte[totalLen - idxStart];
                        System.arraycopy(totalBuf, idxStart, lastDataBuf, 0, lastDataBuf.length);
                        idxStart = 0;
                        idxEnd = 0;
                        beginAA = false;
                        beginBB = false;
                        break;
                    }

                    idxEnd = idxStart + len + 3;  //j = idxEnd -1 所以 +3
                    byte[] pData = new byte[len + 3];
                    System.arraycopy(totalBuf, idxStart, pData, 0, len + 3);
                    processData(pData);
                    // Resumes scanning at the first byte after the frame, since the loop adds one.
                    i = idxEnd - 1;
                    idxStart = 0;
                    idxEnd = 0;
                    beginAA = false;
                    beginBB = false;
                }
            } else {
                // Any byte other than 0xAA or 0xBB cancels a pending 0xAA, so 0xBB counts only
                // directly after it.
                beginAA = false;
            }
        }

        // A trailing 0xAA may begin a frame in the next chunk, so it is kept.
        if (beginAA == true) {
            lastDataBuf = new byte[totalLen - idxStart];
            System.arraycopy(totalBuf, idxStart, lastDataBuf, 0, lastDataBuf.length);
            idxStart = 0;
            idxEnd = 0;
            beginAA = false;
            beginBB = false;
        }
    }

    /**
     * Checks and decodes one frame, with the command byte at index 3 and data from index 4.
     * Replies to commands 0x01, 0x02, 0x03, 0x04, 0x07, 0x0B and 0x0C set cmdOk and notify
     * cmdEvent; the name and area replies only store their values.
     */
    private void processData(byte[] frame) {

        if (frame == null || frame.length < 5) {
            return;
        }
        Convert.bytesToHexString(frame, true);

        // A frame whose last byte differs from the XOR computed by Convert.getXor from the length
        // byte on is dropped without waking anyone, so the waiter times out.
        byte nXor = Convert.getXor(frame, 2, frame.length - 1);
        if (nXor != frame[frame.length - 1]) {

            return;
        }

        String nTempText = "";
        if (frame != null && frame.length > 0) {

            byte cmd = frame[3];

            switch (cmd) {

                // Status byte 0x01 means success; any other value wakes the waiter with failure.
                case (byte) 0x01:
                    // 开门
                    if (frame[4] == 0x01)
                        cmdOk = true;
                    else
                        cmdOk = false;

                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }

                    break;

                case (byte) 0x02:
                    // A short reply is ignored and notifies no one, so getLockCode fails by
                    // timeout.
                    if (frame.length < 8) {
                        break;
                    }

                    mLockID[0] = frame[4];
                    mLockID[1] = frame[5];
                    mLockID[2] = frame[6];
                    mLockID[3] = frame[7];

                    // put16for10 makes each byte unsigned, so 0xC8 is written as 200, not -56.
                    lockId = "" + put16for10(mLockID[0]) + "-"
                            + put16for10(mLockID[1]) + "-"
                            + put16for10(mLockID[2]) + "-"
                            + put16for10(mLockID[3]);

                    cmdOk = true;
                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }
                    break;

                case (byte) 0x03:
                    // 查询状态
                    if (frame.length < 6) {
                        break;
                    }

                    int lock = frame[5];// 锁舌状态
                    // 0 关闭
                    // 1开启

                    nTempText += "";

                    // 0x00 is stored as RETRACTION and 0x01 as POPUP; any other value, e.g. 0x02,
                    // sets UNKNOWN yet still counts as a successful read.
                    if (lock == 0x00) {
                        nTempText += "\n" + "锁舌关闭";
                        lockStatus = SpringBolt.RETRACTION;
                    } else if (lock == 0x01) {
                        nTempText += "\n" + "锁舌开启";
                        lockStatus = SpringBolt.POPUP;
                    } else {
                        nTempText += "\n" + "锁舌未知";
                        lockStatus = SpringBolt.UNKNOWN;
                    }

                    cmdOk = true;
                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }

                    break;

                case (byte) 0x04:
                    // Versions need bytes 4 to 7; e.g. 01 02 03 04 gives hardware "1.2" and
                    // firmware "3.4".
                    if (frame.length < 8) {
                        break;
                    }

                    hardware_ver = "" + put16for10(frame[4]) + "." + put16for10(frame[5]);
                    firmware_ver = "" + put16for10(frame[6]) + "." + put16for10(frame[7]);

                    cmdOk = true;
                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }
                    break;

                case (byte) 0x05:
                    break;

                // Twelve bytes from index 4 become characters one by one, each byte cast to char;
                // this reply wakes no waiter.
                case (byte) 0x06:
                    // 蓝牙名称
                    if (frame.length < 16) {
                        break;
                    }
                    byte[] name = new byte[12];
                    StringBuffer sbu = new StringBuffer();
                    for (int i = 0; i < 12; i++) {
                        name[i] = frame[4 + i];
                        sbu.append((char) name[i]);
                    }
                    buleToothName = sbu.toString();
                    break;

                // Reply to setLockId, same status-byte rule as command 0x01.
                case (byte) 0x07:

                    if (frame[4] == 0x01)
                        cmdOk = true;
                    else
                        cmdOk = false;

                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }

                    break;

                case (byte) 0x09:
                    break;

                // Area reply, decoded like the lock ID into areaCode; it does not notify cmdEvent.
                case (byte) 0x0A:
                    if (frame.length < 8) {
                        break;
                    }

                    mLockArea[0] = frame[4];
                    mLockArea[1] = frame[5];
                    mLockArea[2] = frame[6];
                    mLockArea[3] = frame[7];

                    areaCode = "" + put16for10(mLockArea[0]) + "-"
                            + put16for10(mLockArea[1]) + "-"
                            + put16for10(mLockArea[2]) + "-"
                            + put16for10(mLockArea[3]);

                    break;

                // Reply to setLockArea, same status-byte rule as command 0x01.
                case (byte) 0x0B:
                    if (frame[4] == 0x01)
                        cmdOk = true;
                    else
                        cmdOk = false;

                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }

                    break;

                // Reply to setBleUUID, same status-byte rule as command 0x01.
                case (byte) 0x0C:  //setBleUUID        

                    if (frame[4] == 0x01)
                        cmdOk = true;
                    else
                        cmdOk = false;

                    synchronized (cmdEvent) {
                        cmdEvent.notify();
                    }

                    break;


                default:
                    break;
            }
        }
    }


    /**
     * Maps a signed byte to 0..255 by adding 256 to negatives, e.g. -56 becomes 200.
     */
    private int put16for10(Byte be) {

        if (be < 0) {

            return 256 + be.byteValue();
        } else
            return be.byteValue();
    }

    /**
     * Builds the 9-byte command 0x01 frame: AA BB, length 6 (command, four key bytes, checksum),
     * the command, mLockKey, then the XOR of bytes 2 to 7.
     */
    private void openDoor() {

        byte[] buff = new byte[9];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x01;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);

    }

    /**
     * Same layout as openDoor with command 0x02; the reply carries the lock ID.
     */
    private void getLockID() {

        byte[] buff = new byte[9];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x02;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);

    }

    //查询指令
    public final void ReadLockState() {

        // Command 0x03 in the same 9-byte keyed layout; the reply's byte 5 holds the bolt state.
        byte[] buff = new byte[9];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x03;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);

    }

    /**
     * Sends command 0x07 with only the key bytes.
     */
    public final void setLockId() {

        byte[] buff = new byte[9];

        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x0A;
        buff[3] = 0x07;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);
    }

    /**
     * Sends command 0x07 with the key and four new ID bytes: a 13-byte frame with length 10
     * (command, key, ID, checksum). Each int keeps only its low eight bits, so 200 and -56 send
     * the same byte; lockIDs needs at least four elements.
     */
    public final void setLockId(int[] lockIDs) {

        byte[] buff = new byte[13];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x0A;
        buff[3] = 0x07;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) lockIDs[0];
        buff[9] = (byte) lockIDs[1];
        buff[10] = (byte) lockIDs[2];
        buff[11] = (byte) lockIDs[3];

        buff[12] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7] ^ buff[8] ^ buff[9] ^ buff[10] ^ buff[11]);

        SendData(buff);

    }

    /**
     * Command 0x0A query in the 9-byte keyed layout; processData stores the reply in mLockArea and
     * areaCode.
     */
    private void getLockArea() {

        byte[] buff = new byte[9];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x0A;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);
    }

    /**
     * Command 0x0B, laid out like setLockId(int[]) with four area bytes; the reply's status byte
     * sets cmdOk.
     */
    public final void setLockArea(int[] area) {

        byte[] buff = new byte[13];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x0A;
        buff[3] = 0x0B;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) area[0];
        buff[9] = (byte) area[1];
        buff[10] = (byte) area[2];
        buff[11] = (byte) area[3];

        buff[12] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7] ^ buff[8] ^ buff[9] ^ buff[10] ^ buff[11]);

        SendData(buff);

    }

    /**
     * 获取蓝牙名称
     */
    public final void getBuleToothName() {

        // Command 0x06 in the 9-byte keyed layout; the reply's twelve name bytes land in
        // buleToothName.
        byte[] buff = new byte[9];

        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x06;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);
    }

    /**
     * 将蓝牙名称发送给蓝牙模块,不能超过 20 byte
     */
    @SuppressLint("NewApi")
    public final void setBuleToothName(String name) {

        // Characters outside ASCII are replaced during encoding and the name is cut to 20 bytes,
        // so the frame is at most 29 bytes and SendData writes it as two packets.
        byte[] bleName = name.getBytes(StandardCharsets.US_ASCII);

        if (bleName.length > 20) {
            bleName = Arrays.copyOf(bleName, 20);
        }

        byte[] buff = new byte[9 + bleName.length];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        // The length counts command, key, name and checksum: a 6-byte name such as "LOCK01" gives
        // 12 and a 15-byte frame.
        buff[2] = (byte) (6 + bleName.length);
        buff[3] = 0x05;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        System.arraycopy(bleName, 0, buff, 8, bleName.length);
        // The checksum computed by Convert.getXor from the length byte on goes into the last slot.
        buff[buff.length - 1] = Convert.getXor(buff, 2, buff.length - 1);

        Convert.bytesToHexString(buff, true);

        SendData(buff);
    }


    /**
     * Command 0x08 with the current mLockKey followed by four new key bytes, in the 13-byte layout
     * of setLockId(int[]).
     */
    public final void setLockKey(int[] lockkeys) {

        byte[] buff = new byte[13];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x0A;
        buff[3] = 0x08;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) lockkeys[0];
        buff[9] = (byte) lockkeys[1];
        buff[10] = (byte) lockkeys[2];
        buff[11] = (byte) lockkeys[3];

        buff[12] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7] ^ buff[8] ^ buff[9] ^ buff[10] ^ buff[11]);

        SendData(buff);

    }

    /**
     * Shortest frame: command 0x09 with no key or data, length 2, checksum 0x02 ^ 0x09 = 0x0B.
     */
    public final void reloadKey() {

        byte[] buff = new byte[5];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x02;
        buff[3] = 0x09;

        buff[4] = (byte) (buff[2] ^ buff[3]);

        SendData(buff);

    }


    /**
     * Command 0x0C frame of 10 + uuid.length bytes: fixed bytes 4 to 6, byte 7 set to 1 +
     * uuid.length, then channel, uuid and the checksum. It is written to the given service and
     * characteristic; e.g. a 16-byte uuid gives a 26-byte frame with length 23, sent as 20 then 6
     * bytes.
     */
    public final void setBleUUID(String servUUID, String charUUID, int channel, byte[] uuid, boolean isServFull, boolean isCharFull) {

        byte[] buff = new byte[10 + uuid.length];

        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        // Length covers the command, bytes 4 to 7, channel, uuid and checksum, which is 7 +
        // uuid.length.
        buff[2] = (byte) (7 + uuid.length);

        buff[3] = 0x0C;
        buff[4] = 0x01;
        buff[5] = (byte) 0xFC;
        buff[6] = (byte) 0xF5;
        buff[7] = (byte) (1 + uuid.length);
        buff[8] = (byte) channel;
        System.arraycopy(uuid, 0, buff, 9, uuid.length);

        buff[buff.length - 1] = Convert.getXor(buff, 2, buff.length - 1);    //xor

        Convert.bytesToHexString(buff, true);


        SendDataWithUUID(servUUID, charUUID, buff, isServFull, isCharFull);
    }


    //读取软硬件版本
    public final void ReadLockInfo() {

        // Command 0x04 in the keyed layout; the reply carries the hardware and firmware versions.
        byte[] buff = new byte[9];
        buff[0] = (byte) 0xAA;
        buff[1] = (byte) 0xBB;
        buff[2] = 0x06;
        buff[3] = 0x04;

        buff[4] = mLockKey[0];
        buff[5] = mLockKey[1];
        buff[6] = mLockKey[2];
        buff[7] = mLockKey[3];

        buff[8] = (byte) (buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);

        SendData(buff);

    }

    // 按 20 字节分包发送
    private void SendData(byte[] _data) {

        // Writes the frame in chunks of at most 20 bytes, each chunk to both ffe5/ffe9 and
        // ffe0/ffe9, pausing 50 ms after each full chunk; a 29-byte frame goes as 20 then 9 bytes.
        // With no device held the bytes are dropped, and the waiting call fails only by timeout.
        int len = _data.length;

        int start = 0;
        try {

            while (true) {

                // The last or only chunk; the method returns after it.
                if (len <= 20) {
                    byte[] Send_data_buf = new byte[len];

                    for (int i = 0; i < len; i++)
                        Send_data_buf[i] = _data[start + i];

                    if (AppManager.manager.cubicBLEDevice != null) {
                        AppManager.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", Send_data_buf);
                        AppManager.manager.cubicBLEDevice.writeValue("ffe0", "ffe9", Send_data_buf);
                    }

                    return;

                } else {

                    byte[] Send_data_buf = new byte[20];

                    for (int i = 0; i < 20; i++)
                        Send_data_buf[i] = _data[start + i];

                    if (AppManager.manager.cubicBLEDevice != null) {
                        AppManager.manager.cubicBLEDevice.writeValue("ffe5", "ffe9", Send_data_buf);
                        AppManager.manager.cubicBLEDevice.writeValue("ffe0", "ffe9", Send_data_buf);
                        // The pause between chunks is taken only while a device is held.
                        Thread.sleep(50);
                    }
                    len = len - 20;
                    start = start + 20;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same chunking as SendData, but each chunk goes once to the caller's service and
     * characteristic, with the two flags passed through to writeValue.
     */
    private void SendDataWithUUID(String servUUID, String charUUID, byte[] _data, boolean isServFull, boolean isCharFull) {

        int len = _data.length;

        int start = 0;
        try {

            while (true) {

                if (len <= 20) {
                    byte[] Send_data_buf = new byte[len];

                    for (int i = 0; i < len; i++)
                        Send_data_buf[i] = _data[start + i];

                    if (AppManager.manager.cubicBLEDevice != null) {
                        AppManager.manager.cubicBLEDevice.writeValue(servUUID, charUUID, Send_data_buf, isServFull, isCharFull);
                    }


                    return;

                } else {

                    byte[] Send_data_buf = new byte[20];

                    for (int i = 0; i < 20; i++)
                        Send_data_buf[i] = _data[start + i];

                    if (AppManager.manager.cubicBLEDevice != null) {
                        AppManager.manager.cubicBLEDevice.writeValue(servUUID, charUUID, Send_data_buf, isServFull, isCharFull);
                        Thread.sleep(50);
                    }
                    len = len - 20;
                    start = start + 20;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
