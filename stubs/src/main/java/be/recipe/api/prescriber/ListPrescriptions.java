// Stand-in for the Recip-e API (outside code): a prescriber's list of prescriptions, encrypted as
// the prescription server sends it and as plain text once decrypted.
package be.recipe.api.prescriber;

import java.util.List;

public interface ListPrescriptions {

    interface Response {
        String encryptionKey();

        interface Encrypted extends Response {
            byte[] encryptedPrescriptionContent();

            final class Simple implements Encrypted {
                private final String encryptionKey;
                private final byte[] content;

                public Simple(String encryptionKey, byte[] content) {
                    this.encryptionKey = encryptionKey;
                    this.content = content;
                }

                @Override
                public String encryptionKey() {
                    return encryptionKey;
                }

                @Override
                public byte[] encryptedPrescriptionContent() {
                    return content;
                }
            }
        }

        interface PlainText extends Response {
            /**
             * Null when there was nothing to decrypt.
             */
            String content();

            final class Simple implements PlainText {
                private final String encryptionKey;
                private String content;

                public Simple(Response response) {
                    this.encryptionKey = response.encryptionKey();
                }

                @Override
                public String encryptionKey() {
                    return encryptionKey;
                }

                @Override
                public String content() {
                    return content;
                }

                public Simple content(String content) {
                    this.content = content;
                    return this;
                }
            }
        }
    }

    interface PartialResult<T> extends be.recipe.api.series.PartialResult<T> {
        boolean hasHidden();

        final class Simple<T> implements PartialResult<T> {
            private final be.recipe.api.series.PartialResult<T> result;
            private boolean hasHidden;

            private Simple(be.recipe.api.series.PartialResult<T> result) {
                this.result = result;
            }

            public static <T> Simple<T> wrap(be.recipe.api.series.PartialResult<T> result) {
                return new Simple<T>(result);
            }

            public Simple<T> hasHidden(boolean hasHidden) {
                this.hasHidden = hasHidden;
                return this;
            }

            @Override
            public boolean hasHidden() {
                return hasHidden;
            }

            @Override
            public List<T> list() {
                return result.list();
            }

            @Override
            public boolean hasMore() {
                return result.hasMore();
            }
        }
    }
}
