// Stand-in for the Recip-e API (outside code): executors (pharmacies) as key owners.
package be.recipe.api.executor;

import be.recipe.api.Prescription;
import be.recipe.api.crypto.Message;

public interface Executor {

    interface ID extends Message.Cipher.Key.Owner<Prescription.OnContent> {
    }

    /**
     * All recognised pharmacies.
     */
    final class All implements Message.Cipher.Key.Owner<Prescription.OnContent> {
        private static final All ALL = new All();

        public static All all() {
            return ALL;
        }

        @Override
        public void process(Prescription.OnContent visitor) {
            visitor.process(this);
        }
    }
}
