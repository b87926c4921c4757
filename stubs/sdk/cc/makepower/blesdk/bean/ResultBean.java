/* Stand-in for the lock SDK's result of a call: done or not, a message, and what it yields. */
package cc.makepower.blesdk.bean;

public class ResultBean<T> {

    private boolean ret;
    private String msg;
    private T obj;

    public boolean isRet() {
        return ret;
    }

    public void setRet(boolean ret) {
        this.ret = ret;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getObj() {
        return obj;
    }

    public void setObj(T obj) {
        this.obj = obj;
    }
}
