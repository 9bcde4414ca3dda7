/* Stand-in for the host platform's z9.util.NullSafe. */
package z9.util;

import java.util.Objects;

public final class NullSafe {
    private NullSafe() {
    }

    public static boolean isNullOrBlank(String value) {
        return value == null || value.isBlank();
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }
}
