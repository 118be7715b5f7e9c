// Stand-in for the Recip-e executor service types (outside code): a pharmacy's open prescriptions.
package be.recipe.services.executor;

import java.util.ArrayList;
import java.util.List;

public class ListOpenPrescriptionsResult {
    private final List<GetOpenPrescriptionForExecutor> prescriptions = new ArrayList<>();
    private boolean hasMoreResults;
    private String session;

    public List<GetOpenPrescriptionForExecutor> getPrescriptions() {
        return prescriptions;
    }

    public boolean isHasMoreResults() {
        return hasMoreResults;
    }

    public void setHasMoreResults(boolean hasMoreResults) {
        this.hasMoreResults = hasMoreResults;
    }

    public String getSession() {
        return session;
    }

    public void setSession(String session) {
        this.session = session;
    }
}
