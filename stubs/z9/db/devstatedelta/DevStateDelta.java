/* Stand-in for the host platform's z9.db.devstatedelta.DevStateDelta: a new state for one aspect of a dev. */
package z9.db.devstatedelta;

import z9.om.dev.state.DevAspect;

public abstract class DevStateDelta {
    private final DevAspect aspect;
    private final Enum<?> state;

    protected DevStateDelta(DevAspect aspect, Enum<?> state) {
        this.aspect = aspect;
        this.state = state;
    }

    public DevAspect getAspect() {
        return aspect;
    }

    public Enum<?> getState() {
        return state;
    }
}
