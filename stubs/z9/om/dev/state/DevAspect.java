/* Stand-in for the host platform's z9.om.dev.state.DevAspect. */
package z9.om.dev.state;

public enum DevAspect {
    COMM, MOVIE
}
