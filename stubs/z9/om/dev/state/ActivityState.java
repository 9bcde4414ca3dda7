/* Stand-in for the host platform's z9.om.dev.state.ActivityState. */
package z9.om.dev.state;

public enum ActivityState {
    ACTIVE, INACTIVE
}
