/* Stand-in for the host platform's z9.om.api.DevCreationTemplateType. */
package z9.om.api;

import z9.om.dev.DevMod;

public enum DevCreationTemplateType {
    VMS_IPRO_VIDEOINSIGHT(DevMod.VMS_IPRO_VIDEOINSIGHT);

    private final DevMod devMod;

    DevCreationTemplateType(DevMod devMod) {
        this.devMod = devMod;
    }

    public DevMod getDevMod() {
        return devMod;
    }
}
