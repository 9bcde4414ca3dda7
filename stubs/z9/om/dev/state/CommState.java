/* Stand-in for the host platform's z9.om.dev.state.CommState. */
package z9.om.dev.state;

public enum CommState {
    ONLINE, OFFLINE
}
