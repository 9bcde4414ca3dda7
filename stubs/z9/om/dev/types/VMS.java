/* Stand-in for the host platform's z9.om.dev.types.VMS: a video management server dev. */
package z9.om.dev.types;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class VMS extends Dev {
    @Embedded
    private VMSConfig vmsConfig = new VMSConfig();

    public VMS() {
        super(DevType.VMS);
    }

    /** Never null: Hibernate leaves an all-null embedded value null on load. */
    public VMSConfig getVmsConfig() {
        if (vmsConfig == null) {
            vmsConfig = new VMSConfig();
        }
        return vmsConfig;
    }
}
