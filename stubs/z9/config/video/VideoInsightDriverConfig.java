/* Stand-in for the host platform's z9.config.video.VideoInsightDriverConfig: the driver's settings. */
package z9.config.video;

public class VideoInsightDriverConfig {
    private Integer devStatePollInterval;
    private Integer tokenLifetimeMinutes;
    private boolean autoSyncCameras;
    private boolean reportCameraStatus;
    private boolean validateCert;

    public Integer getDevStatePollInterval() {
        return devStatePollInterval;
    }

    public void setDevStatePollInterval(Integer devStatePollInterval) {
        this.devStatePollInterval = devStatePollInterval;
    }

    public Integer getTokenLifetimeMinutes() {
        return tokenLifetimeMinutes;
    }

    public boolean isAutoSyncCameras() {
        return autoSyncCameras;
    }

    public void setAutoSyncCameras(boolean autoSyncCameras) {
        this.autoSyncCameras = autoSyncCameras;
    }

    public boolean isReportCameraStatus() {
        return reportCameraStatus;
    }

    public void setReportCameraStatus(boolean reportCameraStatus) {
        this.reportCameraStatus = reportCameraStatus;
    }

    public boolean isValidateCert() {
        return validateCert;
    }

    public void setValidateCert(boolean validateCert) {
        this.validateCert = validateCert;
    }
}
