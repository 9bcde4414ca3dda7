/* Stand-in for the host platform's database layer z9.db.DbFacade: Hibernate over an in-memory H2 database. */
package z9.db;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import z9.db.devstatedelta.CommStateDelta;
import z9.db.devstatedelta.DevStateDelta;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.dev.Dev;
import z9.om.dev.state.CommState;
import z9.om.dev.state.DevAspect;
import z9.om.dev.types.Camera;
import z9.om.dev.types.VMS;

public class DbFacade {
    private static final Logger logger = LogManager.getLogger(DbFacade.class);
    private static final AtomicInteger databaseCount = new AtomicInteger();

    private final SessionFactory sessionFactory;

    /** Creates a new, empty in-memory database with the schema of the entities. */
    public DbFacade() {
        sessionFactory = new Configuration()
                .setProperty("hibernate.connection.url",
                        "jdbc:h2:mem:z9_" + databaseCount.incrementAndGet() + ";DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.auto_quote_keyword", "true")
                .addAnnotatedClass(Node.class)
                .addAnnotatedClass(Account.class)
                .addAnnotatedClass(Partition.class)
                .addAnnotatedClass(Dev.class)
                .addAnnotatedClass(VMS.class)
                .addAnnotatedClass(Camera.class)
                .addAnnotatedClass(DevStateRecord.class)
                .buildSessionFactory();
    }

    public Session openSession() {
        return sessionFactory.openSession();
    }

    public void closeSession(Session session) {
        if (session.getTransaction().isActive()) {
            session.getTransaction().rollback();
        }
        session.close();
    }

    public long rowCount(Session session, Class<?> entityClass) {
        return session.createQuery("select count(e) from " + entityClass.getName() + " e", Long.class)
                .getSingleResult();
    }

    /** Records the dev's state for the delta's aspect; a comm state change is logged with its event code. */
    public void changeDevAspectState(String logPrefix, Session session, Dev dev, DevStateDelta delta) {
        DevStateRecord record = findDevStateRecord(session, dev.getUnid(), delta.getAspect());
        if (record == null) {
            record = new DevStateRecord(dev.getUnid(), delta.getAspect());
            session.persist(record);
        }
        String state = delta.getState().name();
        if (state.equals(record.getState())) {
            return;
        }
        record.setState(state);
        if (delta instanceof CommStateDelta) {
            logger.info(logPrefix + "comm state " + state + " (" + ((CommStateDelta) delta).getEvtBuilder().getEvtCode() + ")");
        }
    }

    /** The recorded state of one aspect of a dev, or null when none is recorded. */
    public String getDevState(Session session, Long devUnid, DevAspect aspect) {
        DevStateRecord record = findDevStateRecord(session, devUnid, aspect);
        return record == null ? null : record.getState();
    }

    private DevStateRecord findDevStateRecord(Session session, Long devUnid, DevAspect aspect) {
        return session.createQuery("from DevStateRecord r where r.devUnid = :unid and r.aspect = :aspect",
                        DevStateRecord.class)
                .setParameter("unid", devUnid)
                .setParameter("aspect", aspect)
                .uniqueResult();
    }

    public void clearDevStateRecordsWithDescendants(Session session, Dev dev) {
        deleteDevStateRecordsWithDescendants(session, dev);
    }

    public void deleteDevStateRecordsWithDescendants(Session session, Dev dev) {
        List<Long> unids = new ArrayList<>();
        collectUnids(dev, unids);
        session.createMutationQuery("delete from DevStateRecord r where r.devUnid in (:unids)")
                .setParameterList("unids", unids)
                .executeUpdate();
    }

    private static void collectUnids(Dev dev, List<Long> unids) {
        unids.add(dev.getUnid());
        for (Dev child : dev.getPhysicalChildren()) {
            collectUnids(child, unids);
        }
    }

    public static void beginTransactionIfNotActive(Session session) {
        if (!session.getTransaction().isActive()) {
            session.beginTransaction();
        }
    }

    public static void flushAndCommit(Session session) {
        session.flush();
        session.getTransaction().commit();
    }

    /** Sets the dev's platform from its dev mod, when it has one. */
    public static void setDevPlatformAuto(Dev dev) {
        if (dev.getDevMod() != null) {
            dev.setDevPlatform(dev.getDevMod().getDevPlatform());
        }
    }

    /** Does nothing: this stand-in keeps no sync state. */
    public static void clearSyncStateWithDescendants(Session session, Dev dev) {
    }

    public static String commStateToCameraEvtCode(CommState commState) {
        return commState == CommState.ONLINE ? "CAMERA_ONLINE" : "CAMERA_OFFLINE";
    }
}
