/* Stand-in for the host platform's z9.om.dev.types.Camera: a camera dev. */
package z9.om.dev.types;

import jakarta.persistence.Entity;
import z9.om.dev.Dev;
import z9.om.dev.DevType;

@Entity
public class Camera extends Dev {
    public Camera() {
        super(DevType.CAMERA);
    }
}
