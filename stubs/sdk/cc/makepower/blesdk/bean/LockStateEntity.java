/* Stand-in for the lock SDK's lock state. */
package cc.makepower.blesdk.bean;

public class LockStateEntity {

    private SpringBolt springBoltStat;

    public SpringBolt getSpringBoltStat() {
        return springBoltStat;
    }

    public void setSpringBoltStat(SpringBolt springBoltStat) {
        this.springBoltStat = springBoltStat;
    }
}
