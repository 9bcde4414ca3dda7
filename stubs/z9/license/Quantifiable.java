/* Stand-in for the host platform's z9.license.Quantifiable. */
package z9.license;

public enum Quantifiable {
    CAMERA
}
