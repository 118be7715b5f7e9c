// Stand-in for the eHealth technical connector (outside code): the one session of this process.
package be.ehealth.technicalconnector.session;

public final class Session {
    private static final Session INSTANCE = new Session();

    private volatile SessionItem session;

    private Session() {
    }

    public static Session getInstance() {
        return INSTANCE;
    }

    /**
     * Null while no session is loaded.
     */
    public SessionItem getSession() {
        return session;
    }

    public void loadSession(SessionItem session) {
        this.session = session;
    }

    public void unloadSession() {
        this.session = null;
    }
}
