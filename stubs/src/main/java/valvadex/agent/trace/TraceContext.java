// Stand-in for the agent's transaction, with the multi-trace texts that join a caller's transaction to this one.
package valvadex.agent.trace;

import java.lang.management.ManagementFactory;

import valvadex.util.KeyGen;

public class TraceContext {
    private static final String POID = ManagementFactory.getRuntimeMXBean().getName();

    public final long txid = KeyGen.next();
    public final String serviceName;
    public final long startTime = System.currentTimeMillis();
    public final Profile profile = new Profile();
    public long mtid;
    public boolean mtid_build_checked;
    public int method_count, method_time, elapsed, remoteIp;
    public String remoteAddr, callerPOID, callerService;
    public long callerTxid, callerStepId;
    public Throwable error;

    public TraceContext(String serviceName) {
        this.serviceName = serviceName;
    }

    public int getElapsedTime() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public static String transferPOID() {
        return POID;
    }

    public static long getNextCallerStepId() {
        return KeyGen.next();
    }

    public String transferSPEC_URL1() {
        return serviceName;
    }

    public String transferMTID_CALLERTX(long stepId) {
        return mtid + "," + txid + "," + stepId;
    }

    public void setCallerPOID(String poid) {
        callerPOID = poid;
    }

    public void setTransferSPEC_URL1(String spec) {
        callerService = spec;
    }

    public void setTransferMTID_CALLERTX(String value) {
        String[] ids = value.split(",");
        mtid = Long.parseLong(ids[0]);
        callerTxid = Long.parseLong(ids[1]);
        callerStepId = Long.parseLong(ids[2]);
    }
}
