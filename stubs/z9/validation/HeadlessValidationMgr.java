/* Stand-in for the host platform's z9.validation.HeadlessValidationMgr. */
package z9.validation;

public final class HeadlessValidationMgr {
    private static volatile boolean headless;

    private HeadlessValidationMgr() {
    }

    public static void setHeadless(boolean value) {
        headless = value;
    }
}
