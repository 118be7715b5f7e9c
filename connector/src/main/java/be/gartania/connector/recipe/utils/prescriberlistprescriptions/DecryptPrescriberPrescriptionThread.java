/*
 * Contract for a decryption worker on the prescriber listing path that also exposes its plain-text
 * prescription result.
 */
package be.gartania.connector.recipe.utils.prescriberlistprescriptions;

import be.gartania.connector.recipe.utils.DecryptPrescriptionThread;
import be.recipe.api.prescriber.ListPrescriptions;

public interface DecryptPrescriberPrescriptionThread extends DecryptPrescriptionThread{
    public ListPrescriptions.Response.PlainText getPrescription();
}
