/* Stand-in for the host platform's z9.db.importexport.demodata.DevCreationTemplateDataResult: the devs a template made. */
package z9.db.importexport.demodata;

import java.util.List;
import z9.om.dev.Dev;

public class DevCreationTemplateDataResult {
    private final List<? extends Dev> devs;

    public DevCreationTemplateDataResult(List<? extends Dev> devs) {
        this.devs = devs;
    }

    public List<? extends Dev> getDevs() {
        return devs;
    }
}
