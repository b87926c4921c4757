/*
 * Stand-in for the lock SDK's callback interface, which the app implements; written from the
 * callbacks that BleBase calls.
 */
package cc.makepower.blesdk;

import cc.makepower.blesdk.bean.BleInfoEntity;
import cc.makepower.blesdk.bean.LockStateEntity;
import cc.makepower.blesdk.bean.ResultBean;

public interface SdkMethodInterCallBack {

    void bleConnectCallBack(ResultBean result);

    void disConnectCallBack(ResultBean result);

    void getLockCodeCallBack(ResultBean<String> result);

    void getKeyCodeCallBack(ResultBean<String> result);

    void getBleInfoCallBack(ResultBean<BleInfoEntity> result);

    void getLockStateCallBack(ResultBean<LockStateEntity> result);

    void setBleClockCallBack(ResultBean result);

    void initKeyCallBack(ResultBean<String> result);

    void initLockCodeCallBack(ResultBean<String> result);

    void openLockCallBack(ResultBean result);

    void setTaskCallBack(ResultBean result);

    void readLogCallBack(ResultBean result);

    void removeLogCallBack(ResultBean result);
}
