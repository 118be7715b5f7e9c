/*
 * Adds to the decryption-thread contract a getter that yields the executor open prescription the
 * thread worked on.
 */
package be.gartania.connector.recipe.utils.executorlistopenprescriptions;

import be.gartania.connector.recipe.utils.DecryptPrescriptionThread;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;

public interface DecryptExecutorPrescriptionThread extends DecryptPrescriptionThread {

    GetOpenPrescriptionForExecutor getPrescription();
}
