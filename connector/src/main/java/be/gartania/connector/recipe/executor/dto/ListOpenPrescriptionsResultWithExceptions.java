/*
 * Extends the executor list result so that each prescription carries the outcome of its own
 * decryption. The prescription goes into the inherited list, and its error, or null, goes into a
 * map keyed by that prescription.
 */
package be.gartania.connector.recipe.executor.dto;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;
import be.recipe.services.executor.ListOpenPrescriptionsResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Open prescriptions, each with the error its decryption ended in.
 */
public class ListOpenPrescriptionsResultWithExceptions extends ListOpenPrescriptionsResult {
    /**
     * Keys use the prescription's own equals and hashCode. A null value means the decryption
     * succeeded, but get also gives null for a prescription that was never added.
     */
    private final Map<GetOpenPrescriptionForExecutor, IntegrationModuleException> errors = new HashMap<GetOpenPrescriptionForExecutor, IntegrationModuleException>();

    /**
     * The error is null for a prescription that was decrypted.
     */
    public void addPrescription(GetOpenPrescriptionForExecutor prescription, IntegrationModuleException error) {
        // The inherited list keeps the order in which addPrescription was called.
        getPrescriptions().add(prescription);
        errors.put(prescription, error);
    }

    public Map<GetOpenPrescriptionForExecutor, IntegrationModuleException> getErrors() {
        return errors;
    }
}
