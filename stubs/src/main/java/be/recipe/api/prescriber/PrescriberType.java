// Stand-in for the Recip-e API (outside code): the kinds of prescriber, each a group of key owners.
package be.recipe.api.prescriber;

import be.recipe.api.Prescription;
import be.recipe.api.crypto.Message;

public enum PrescriberType implements Message.Cipher.Key.Owner<Prescription.OnContent> {
    DOCTOR, HOSPITAL, DENTIST, MIDWIFE, NURSE, PHYSIOTHERAPIST;

    @Override
    public void process(Prescription.OnContent visitor) {
        visitor.process(this);
    }
}
