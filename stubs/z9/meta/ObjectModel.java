/* Stand-in for the host platform's z9.meta.ObjectModel: unproxies a Hibernate proxy, then casts. */
package z9.meta;

import org.hibernate.Hibernate;

public final class ObjectModel {
    private ObjectModel() {
    }

    public static <T> T proxySafeCast(Object object, Class<T> type) {
        return type.cast(Hibernate.unproxy(object));
    }
}
