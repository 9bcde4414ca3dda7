/* Stand-in for the host platform's z9.om.dev.DevMod. */
package z9.om.dev;

public enum DevMod {
    VMS_IPRO_VIDEOINSIGHT(DevPlatform.VIDEO_IPRO);

    private final DevPlatform devPlatform;

    DevMod(DevPlatform devPlatform) {
        this.devPlatform = devPlatform;
    }

    public DevPlatform getDevPlatform() {
        return devPlatform;
    }
}
