/* Stand-in for the host platform's licence check z9.license.LicenseFacade. No licence can be had here, so it always refuses. */
package z9.license;

public final class LicenseFacade {
    private LicenseFacade() {
    }

    public static Integer verify(Quantifiable quantifiable, boolean throwIfMissing) throws LicenseException {
        throw new LicenseException("No licence for " + quantifiable);
    }
}
