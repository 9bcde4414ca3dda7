/* Stand-in for the host platform's z9.om.dev.types.VMSConfig: the embedded config of a VMS. */
package z9.om.dev.types;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

@Embeddable
public class VMSConfig {
    private String username;
    private String password;
    @Enumerated(EnumType.STRING)
    private VMSCommType commType;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public VMSCommType getCommType() {
        return commType;
    }

    public void setCommType(VMSCommType commType) {
        this.commType = commType;
    }
}
