/* Stand-in for the host platform's z9.om.dev.DevConfig: the embedded config of a dev. */
package z9.om.dev;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import z9.om.api.DevCreationTemplateType;

@Embeddable
public class DevConfig {
    @Enumerated(EnumType.STRING)
    private DevCreationTemplateType devCreationTemplateType;

    public DevCreationTemplateType getDevCreationTemplateType() {
        return devCreationTemplateType;
    }

    public void setDevCreationTemplateType(DevCreationTemplateType devCreationTemplateType) {
        this.devCreationTemplateType = devCreationTemplateType;
    }
}
