/*
 * Runs a prescriber decryption task on a new plain thread for the thread interface. The plain-text
 * prescription and any error are read back from the task.
 */
package be.gartania.connector.recipe.utils.prescriberlistprescriptions;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.recipe.api.prescriber.ListPrescriptions;

/**
 * Runs a prescriber's decryption task on its own java.lang.Thread.
 */
public class DecryptPrescriberPrescriptionJavaThread implements DecryptPrescriberPrescriptionThread {
    private final PrescriberDecryptPrescriptionTask task;

    public DecryptPrescriberPrescriptionJavaThread(PrescriberDecryptPrescriptionTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        // Starts the task and returns at once, so the getters reflect the finished task only after
        // it has ended.
        new Thread(task::run).start();
    }

    @Override
    public IntegrationModuleException getError() {
        // Delegates to the task; this wrapper keeps no state of its own.
        return task.getError();
    }

    @Override
    public ListPrescriptions.Response.PlainText getPrescription() {
        return task.getPrescription();
    }
}
