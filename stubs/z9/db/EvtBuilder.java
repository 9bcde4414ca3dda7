/* Stand-in for the host platform's z9.db.EvtBuilder: carries the event code of a state change. */
package z9.db;

public class EvtBuilder {
    private final String evtCode;

    public EvtBuilder(String evtCode) {
        this.evtCode = evtCode;
    }

    public String getEvtCode() {
        return evtCode;
    }
}
