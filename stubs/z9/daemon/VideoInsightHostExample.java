/* Stand-in for the host platform's daemon: an example start that does the host's part once. It
 * creates a VMS through the dev-creation template, runs VideoInsightDriver on its own thread,
 * prints each camera dev with its recorded states, and asks the cross authenticator for a browser
 * token.
 * Usage: address port HTTP|HTTPS username password [cameraId ...] */
package z9.daemon;

import java.util.Arrays;
import java.util.List;
import org.hibernate.Session;
import z9.config.video.VideoInsightDriverConfig;
import z9.db.DbFacade;
import z9.drivers.video.ipro.DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT;
import z9.drivers.video.ipro.VideoInsightApiClient;
import z9.drivers.video.ipro.VideoInsightCrossAuthenticator;
import z9.drivers.video.ipro.VideoInsightDriver;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.Dev;
import z9.om.dev.DevType;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.om.evt.EvtDevRef;

public final class VideoInsightHostExample {
    private VideoInsightHostExample() {
    }

    public static void main(String[] args) throws Exception {
        DbFacade db = new DbFacade();
        VideoInsightDriverConfig config = new VideoInsightDriverConfig();
        config.setDevStatePollInterval(1000);
        config.setAutoSyncCameras(true);
        config.setReportCameraStatus(true);
        config.setValidateCert(false);
        Z9DaemonGlobals globals = new Z9DaemonGlobals(db, config);

        Long vmsUnid;
        try (Session session = db.openSession()) {
            DbFacade.beginTransactionIfNotActive(session);
            Node node = new Node();
            session.persist(node);
            Dev parent = new Dev(DevType.NODE_DEV);
            parent.setName("Node");
            session.persist(parent);

            DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT.Factory factory = new DevCreationTemplateData_VMS_IPRO_VIDEOINSIGHT.Factory();
            DevCreationTemplateParams params = factory.createDevCreationTemplateParams(DevCreationTemplateType.VMS_IPRO_VIDEOINSIGHT);
            params.setAddress(args[0]);
            params.setPort(Integer.valueOf(args[1]));
            params.setVmsCommType(VMSCommType.valueOf(args[2]));
            params.setUsername(args[3]);
            params.setPassword(args[4]);
            params.setPhysicalParent(new EvtDevRef(parent.getUnid(), parent.getDevType()));
            List<? extends Dev> devs = factory.createTemplateData(null, "en", params, List.of())
                    .generateData(session, node, parent, null).getDevs();
            devs.forEach(session::persist);
            VMS vms = (VMS) devs.get(0);
            vmsUnid = vms.getUnid();

            for (String cameraId : Arrays.asList(args).subList(5, args.length)) {
                Camera camera = new Camera();
                camera.setName("Camera " + cameraId);
                camera.setExternalId(cameraId);
                camera.setEnabled(true);
                camera.setPhysicalParent(vms);
                vms.getPhysicalChildren().add(camera);
                session.persist(camera);
            }
            DbFacade.flushAndCommit(session);
        }

        VideoInsightDriver driver = new VideoInsightDriver();
        Thread driverThread = new Thread(() -> {
            try {
                driver.run(globals, Thread.currentThread().getThreadGroup());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "VideoInsightDriver");
        driverThread.start();
        Thread.sleep(3500);

        try (Session session = db.openSession()) {
            VMS vms = session.get(VMS.class, vmsUnid);
            System.out.println("VMS " + vms.getName() + " at " + vms.getAddress() + ":" + vms.getPort());
            for (Dev camera : vms.getPhysicalChildren()) {
                System.out.println("  " + camera.getExternalId() + " \"" + camera.getName() + "\" comm="
                        + db.getDevState(session, camera.getUnid(), DevAspect.COMM)
                        + " movie=" + db.getDevState(session, camera.getUnid(), DevAspect.MOVIE));
            }
            String token = new VideoInsightCrossAuthenticator().crossAuthenticate(vms, "GET", session);
            System.out.println("Browser token: " + token);
            if (!vms.getPhysicalChildren().isEmpty()) {
                String baseUrl = VideoInsightApiClient.buildBaseUrl(vms.getAddress(), vms.getPort(), vms.getVmsConfig().getCommType());
                long cameraId = Long.parseLong(vms.getPhysicalChildren().get(0).getExternalId());
                System.out.println("Live stream: " + VideoInsightApiClient.buildLiveStreamUrl(baseUrl, cameraId, token, "example", 1));
            }
        } catch (Exception e) {
            System.out.println("Cross authentication failed: " + e);
        } finally {
            driverThread.interrupt();
            driverThread.join();
        }
        System.exit(0);
    }
}
