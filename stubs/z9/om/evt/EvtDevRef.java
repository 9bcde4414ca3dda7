/* Stand-in for the host platform's z9.om.evt.EvtDevRef: a reference to a dev. */
package z9.om.evt;

import z9.om.dev.DevType;

public class EvtDevRef {
    private final Long unid;
    private final DevType devType;

    public EvtDevRef(Long unid, DevType devType) {
        this.unid = unid;
        this.devType = devType;
    }

    public DevType getDevType() {
        return devType;
    }
}
