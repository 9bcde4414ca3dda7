/* Stand-in for the host platform's z9.drivers.video.VideoCrossAuthenticationException. */
package z9.drivers.video;

public class VideoCrossAuthenticationException extends Exception {
    public VideoCrossAuthenticationException(String message) {
        super(message);
    }
}
