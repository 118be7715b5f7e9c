/*
 * Runs an executor decryption task on a new plain thread for the thread interface. Its results are
 * read back from the task itself.
 */
package be.gartania.connector.recipe.utils.executorlistopenprescriptions;

import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;

/**
 * Runs an executor's decryption task on its own java.lang.Thread.
 */
public class DecryptExecutorPrescriptionJavaThread implements DecryptExecutorPrescriptionThread {
    private final ExecutorDecryptPrescriptionTask task;

    public DecryptExecutorPrescriptionJavaThread(ExecutorDecryptPrescriptionTask task) {
        this.task = task;
    }

    @Override
    public void execute() {
        // Returns as soon as the thread starts. Because execute does not wait, getError and
        // getPrescription may be read before the task has finished.
        new Thread(task::run).start();
    }

    @Override
    public IntegrationModuleException getError() {
        // Reads straight from the task; nothing is copied or stored here.
        return task.getError();
    }

    @Override
    public GetOpenPrescriptionForExecutor getPrescription() {
        return task.getPrescription();
    }
}
