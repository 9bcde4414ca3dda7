/* Stand-in for the host platform's z9.drivers.video.VideoCrossAuthenticator: hands browsers a token for a VMS. */
package z9.drivers.video;

import java.util.List;
import org.hibernate.Session;
import z9.om.dev.types.VMS;

public interface VideoCrossAuthenticator {
    String crossAuthenticate(VMS vms, String method, Session session) throws VideoCrossAuthenticationException;

    List<String> crossAuthenticate(VMS vms, String method, Session session, int tokenCount)
            throws VideoCrossAuthenticationException;
}
