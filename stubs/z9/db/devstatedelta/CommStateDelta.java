/* Stand-in for the host platform's z9.db.devstatedelta.CommStateDelta. */
package z9.db.devstatedelta;

import z9.db.EvtBuilder;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;

public class CommStateDelta extends DevStateDelta {
    private final EvtBuilder evtBuilder;

    public CommStateDelta(CommState commState, EvtBuilder evtBuilder) {
        super(DevAspect.COMM, commState);
        this.evtBuilder = evtBuilder;
    }

    public EvtBuilder getEvtBuilder() {
        return evtBuilder;
    }
}
