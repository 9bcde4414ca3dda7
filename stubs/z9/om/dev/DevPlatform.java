/* Stand-in for the host platform's z9.om.dev.DevPlatform. */
package z9.om.dev;

public enum DevPlatform {
    VIDEO_IPRO("ipro:");

    private final String externalIdPrefix;

    DevPlatform(String externalIdPrefix) {
        this.externalIdPrefix = externalIdPrefix;
    }

    public String getExternalIdPrefix() {
        return externalIdPrefix;
    }
}
