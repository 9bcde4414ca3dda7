/* Stand-in for the host platform's daemon z9.daemon.Z9DaemonGlobals: what the daemon hands its drivers. */
package z9.daemon;

import z9.config.video.VideoInsightDriverConfig;
import z9.db.DbFacade;

public class Z9DaemonGlobals {
    private final DbFacade dbFacade;
    private final DaemonConfig daemonConfig;

    public Z9DaemonGlobals(DbFacade dbFacade, VideoInsightDriverConfig videoInsightDriverConfig) {
        this.dbFacade = dbFacade;
        this.daemonConfig = new DaemonConfig(new VideoDriverConfigs(videoInsightDriverConfig));
    }

    public DbFacade getDbFacade() {
        return dbFacade;
    }

    public DaemonConfig getDaemonConfig() {
        return daemonConfig;
    }

    public static class DaemonConfig {
        private final VideoDriverConfigs videoDriverConfigs;

        DaemonConfig(VideoDriverConfigs videoDriverConfigs) {
            this.videoDriverConfigs = videoDriverConfigs;
        }

        public VideoDriverConfigs getVideoDriverConfigs() {
            return videoDriverConfigs;
        }
    }

    public static class VideoDriverConfigs {
        private final VideoInsightDriverConfig videoInsightDriverConfig;

        VideoDriverConfigs(VideoInsightDriverConfig videoInsightDriverConfig) {
            this.videoInsightDriverConfig = videoInsightDriverConfig;
        }

        public VideoInsightDriverConfig getVideoInsightDriverConfig() {
            return videoInsightDriverConfig;
        }
    }
}
