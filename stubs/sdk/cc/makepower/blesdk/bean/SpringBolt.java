/* Stand-in for the lock SDK's states of the spring bolt. */
package cc.makepower.blesdk.bean;

public enum SpringBolt {
    UNKNOWN, RETRACTION, POPUP
}
