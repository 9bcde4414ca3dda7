/* Stand-in for the host platform's dev-state records: one aspect's state of one dev, keyed by the dev's unid. */
package z9.db;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import z9.om.dev.state.DevAspect;

@Entity
public class DevStateRecord {
    @Id
    @GeneratedValue
    private Long id;
    private Long devUnid;
    @Enumerated(EnumType.STRING)
    private DevAspect aspect;
    private String state;

    protected DevStateRecord() {
    }

    DevStateRecord(Long devUnid, DevAspect aspect) {
        this.devUnid = devUnid;
        this.aspect = aspect;
    }

    String getState() {
        return state;
    }

    void setState(String state) {
        this.state = state;
    }
}
