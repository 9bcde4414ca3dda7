/* Stand-in for the host platform's z9.license.LicenseException. */
package z9.license;

public class LicenseException extends Exception {
    public LicenseException(String message) {
        super(message);
    }
}
