/* Stand-in for the host platform's video driver base z9.drivers.video.VideoDriverBase: the daemon's loop that keeps
 * one state per enabled VMS of the driver's platform, connects it and polls it. */
package z9.drivers.video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.om.dev.DevModRestriction;
import z9.om.dev.DevPlatform;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;

public abstract class VideoDriverBase<API, EXT> {
    private final DevPlatform devPlatform;
    private final String name;
    private final DevModRestriction devModRestriction;
    private final Logger logger;
    protected DbFacade dbFacade;

    protected VideoDriverBase(DevPlatform devPlatform, String name, DevModRestriction devModRestriction, Logger logger) {
        this.devPlatform = devPlatform;
        this.name = name;
        this.devModRestriction = devModRestriction;
        this.logger = logger;
    }

    /** What the driver keeps for one VMS. */
    public class VMSState {
        public final Long vmsUnid;
        public final String vmsUsername;
        public final String vmsPassword;
        public final String vmsAddress;
        public final Integer vmsPort;
        public final VMSCommType vmsCommType;
        public final String logPrefix;
        public API api;
        public EXT ext;
        private boolean connected;

        protected VMSState(VMS vms) {
            vmsUnid = vms.getUnid();
            vmsUsername = vms.getVmsConfig().getUsername();
            vmsPassword = vms.getVmsConfig().getPassword();
            vmsAddress = vms.getAddress();
            vmsPort = vms.getPort();
            vmsCommType = vms.getVmsConfig().getCommType();
            logPrefix = "[" + vms.getName() + "] ";
        }
    }

    protected abstract int getDevStatePollIntervalMs();

    protected abstract void initVMSState(VMSState vmsState, Session session) throws Exception;

    protected abstract void doConnect(VMSState vmsState) throws Exception;

    protected abstract void doMaintainConnect(VMSState vmsState) throws Exception;

    protected abstract void pollDevState(VMSState vmsState) throws Exception;

    protected abstract void onVMSStateRemoved(VMSState vmsState, Session session) throws Exception;

    /** Polls every interval until the thread is interrupted, then lets go of every VMS state. */
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
        dbFacade = daemonGlobals.getDbFacade();
        logger.info(name + " started");
        Map<Long, VMSState> states = new HashMap<>();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                updateVMSStates(states);
                for (VMSState state : states.values()) {
                    try {
                        if (!state.connected) {
                            doConnect(state);
                            state.connected = true;
                            logger.info(state.logPrefix + "connected");
                        }
                        doMaintainConnect(state);
                        pollDevState(state);
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        if (e.getCause() instanceof InterruptedException) {
                            throw (InterruptedException) e.getCause();
                        }
                        logger.warn(state.logPrefix + (state.connected ? "connection lost: " : "connect failed: ") + e);
                        state.connected = false;
                    }
                }
                Thread.sleep(getDevStatePollIntervalMs());
            }
        } catch (InterruptedException e) {
            // Asked to stop: the clean-up below runs with the interrupt cleared.
        } finally {
            boolean interrupted = Thread.interrupted();
            for (VMSState state : states.values()) {
                onVMSStateRemoved(state, null);
            }
            logger.info(name + " stopped");
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Makes a state for each new enabled VMS of this driver, and drops those gone or disabled. */
    private void updateVMSStates(Map<Long, VMSState> states) throws Exception {
        Session session = dbFacade.openSession();
        try {
            DbFacade.beginTransactionIfNotActive(session);
            List<VMS> vmsList = session.createQuery(
                    "from VMS v where v.enabled = true and v.devPlatform = :platform", VMS.class)
                    .setParameter("platform", devPlatform)
                    .getResultList();
            Map<Long, VMS> current = new HashMap<>();
            for (VMS vms : vmsList) {
                if (devModRestriction.allows(vms.getDevMod())) {
                    current.put(vms.getUnid(), vms);
                }
            }
            for (VMSState state : new ArrayList<>(states.values())) {
                if (!current.containsKey(state.vmsUnid)) {
                    onVMSStateRemoved(state, session);
                    states.remove(state.vmsUnid);
                }
            }
            for (VMS vms : current.values()) {
                if (!states.containsKey(vms.getUnid())) {
                    VMSState state = new VMSState(vms);
                    try {
                        initVMSState(state, session);
                        states.put(vms.getUnid(), state);
                    } catch (Exception e) {
                        logger.warn(state.logPrefix + "initVMSState failed: " + e);
                    }
                }
            }
            DbFacade.flushAndCommit(session);
        } finally {
            dbFacade.closeSession(session);
        }
    }
}
