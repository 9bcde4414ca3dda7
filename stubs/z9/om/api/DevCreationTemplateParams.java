/* Stand-in for the host platform's z9.om.api.DevCreationTemplateParams: what the dev-creation screen collects. */
package z9.om.api;

import org.hibernate.Session;
import z9.om.dev.Dev;
import z9.om.dev.DevAuthenticationType;
import z9.om.dev.types.VMS;
import z9.om.dev.types.VMSCommType;
import z9.om.dev.types.VMSConfig;
import z9.om.evt.EvtDevRef;

public class DevCreationTemplateParams {
    private final DevCreationTemplateType type;
    private DevAuthenticationType authenticationType;
    private Integer port;
    private VMSCommType vmsCommType;
    private EvtDevRef physicalParent;
    private String name;
    private String address;
    private String username;
    private String password;

    public DevCreationTemplateParams(DevCreationTemplateType type) {
        this.type = type;
    }

    /** Copies the entered values onto a new dev; the name only when one was entered. */
    public void applyTo(Dev dev, Session session) {
        if (name != null && !name.isBlank()) {
            dev.setName(name);
        }
        dev.setAddress(address);
        dev.setPort(port);
        if (dev instanceof VMS) {
            VMSConfig vmsConfig = ((VMS) dev).getVmsConfig();
            vmsConfig.setCommType(vmsCommType);
            vmsConfig.setUsername(username);
            vmsConfig.setPassword(password);
        }
    }

    public DevCreationTemplateType getType() {
        return type;
    }

    public DevAuthenticationType getAuthenticationType() {
        return authenticationType;
    }

    public void setAuthenticationType(DevAuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public VMSCommType getVmsCommType() {
        return vmsCommType;
    }

    public void setVmsCommType(VMSCommType vmsCommType) {
        this.vmsCommType = vmsCommType;
    }

    public EvtDevRef getPhysicalParent() {
        return physicalParent;
    }

    public void setPhysicalParent(EvtDevRef physicalParent) {
        this.physicalParent = physicalParent;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
