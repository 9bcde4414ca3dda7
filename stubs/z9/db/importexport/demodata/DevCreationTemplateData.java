/* Stand-in for the host platform's z9.db.importexport.demodata.DevCreationTemplateData: makes the devs of one template. */
package z9.db.importexport.demodata;

import org.hibernate.Session;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;

public abstract class DevCreationTemplateData {
    protected final DevCreationTemplateParams devCreationTemplateParams;

    protected DevCreationTemplateData(Long nodeId, Object source, DevCreationTemplateParams devCreationTemplateParams) {
        this.devCreationTemplateParams = devCreationTemplateParams;
    }

    public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account);
}
