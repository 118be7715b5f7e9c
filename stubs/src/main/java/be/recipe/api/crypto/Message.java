// Stand-in for the Recip-e API (outside code): a message key, its id, its owners and its store.
package be.recipe.api.crypto;

import javax.crypto.SecretKey;

public interface Message {

    interface Cipher {

        interface Key {
            ID id();

            SecretKey secret();

            interface DB<T> {
                Key create(String patient_id);

                Key get(ID key_id);
            }

            /**
             * One who may read a key; it calls back the visitor's overload for its own kind.
             */
            interface Owner<T> {
                void process(T visitor);
            }

            final class ID {
                private final String value;

                private ID(String value) {
                    this.value = value;
                }

                public static ID keyID(String value) {
                    return new ID(value);
                }

                @Override
                public String toString() {
                    return value;
                }
            }

            class NotFound extends RuntimeException {
            }

            final class Simple implements Key {
                private final ID id;
                private final SecretKey secret;

                private Simple(ID id, SecretKey secret) {
                    this.id = id;
                    this.secret = secret;
                }

                public static Simple key(ID id, SecretKey secret) {
                    return new Simple(id, secret);
                }

                @Override
                public ID id() {
                    return id;
                }

                @Override
                public SecretKey secret() {
                    return secret;
                }
            }
        }
    }
}
