/* Stand-in for the host platform's z9.db.devstatedelta.ActivityStateDelta. */
package z9.db.devstatedelta;

import z9.om.dev.state.ActivityState;
import z9.om.dev.state.DevAspect;

public class ActivityStateDelta extends DevStateDelta {
    public ActivityStateDelta(DevAspect aspect, ActivityState activityState) {
        super(aspect, activityState);
    }
}
