/* Stand-in for the host platform's z9.db.UniqueNameHelper. */
package z9.db;

import org.hibernate.Session;
import z9.om.dev.Dev;

public final class UniqueNameHelper {
    private UniqueNameHelper() {
    }

    /** Appends " 2", " 3", ... to the dev's name while another dev has it. */
    public static void ensureNameUnique_Dev(Dev dev, Session session) {
        String base = dev.getName();
        for (int n = 2; isNameTaken(dev, session); n++) {
            dev.setName(base + " " + n);
        }
    }

    private static boolean isNameTaken(Dev dev, Session session) {
        return session.createQuery("select d.unid from Dev d where d.name = :name", Long.class)
                .setParameter("name", dev.getName())
                .getResultStream()
                .anyMatch(unid -> !unid.equals(dev.getUnid()));
    }
}
