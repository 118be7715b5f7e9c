// Stand-in for the Recip-e API (outside code): a patient, by SSIN, as a key owner.
package be.recipe.api.patient;

import be.recipe.api.Prescription;
import be.recipe.api.crypto.Message;

public interface Patient {

    final class ID implements Message.Cipher.Key.Owner<Prescription.OnContent> {
        private final String ssin;

        private ID(String ssin) {
            this.ssin = ssin;
        }

        public static ID patientID(String ssin) {
            return new ID(ssin);
        }

        @Override
        public void process(Prescription.OnContent visitor) {
            visitor.process(this);
        }

        @Override
        public String toString() {
            return ssin;
        }
    }
}
