// Stand-in for the Recip-e API (outside code): one prescriber, by type and NIHII, as a key owner.
package be.recipe.api.prescriber;

import be.recipe.api.Prescription;
import be.recipe.api.crypto.Message;

public interface Prescriber extends Message.Cipher.Key.Owner<Prescription.OnContent> {
    PrescriberType type();

    ID id();

    final class ID {
        private final String nihii;

        private ID(String nihii) {
            this.nihii = nihii;
        }

        public static ID prescriberID(String nihii) {
            return new ID(nihii);
        }

        @Override
        public String toString() {
            return nihii;
        }
    }

    final class Simple implements Prescriber {
        private final PrescriberType type;
        private final ID id;

        private Simple(PrescriberType type, ID id) {
            this.type = type;
            this.id = id;
        }

        public static Simple prescriber(PrescriberType type, ID id) {
            return new Simple(type, id);
        }

        @Override
        public PrescriberType type() {
            return type;
        }

        @Override
        public ID id() {
            return id;
        }

        @Override
        public void process(Prescription.OnContent visitor) {
            visitor.process(this);
        }
    }
}
