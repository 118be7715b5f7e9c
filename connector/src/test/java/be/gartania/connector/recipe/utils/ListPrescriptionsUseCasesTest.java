/*
 * Tests the use cases that decrypt prescription lists: for executors, on one thread or many, and
 * for prescribers. A class-level setup creates two KGSS keys. The helpers seal text the way a
 * prescriber's software does, GZIP and then AES/CBC with the IV in front. The use cases must
 * therefore fetch each key by id, decrypt, decompress and put the plain text back. The checks
 * cover newest-first order, paging flags carried over, per-prescription errors for an unknown key,
 * null content, and null or empty input.
 */
package be.gartania.connector.recipe.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import be.gartania.connector.WithSession;
import be.gartania.connector.common.ehealth.EhealthKeyRegistry;
import be.gartania.connector.core.domain.KgssIdentifierType;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.EncryptionUtils;
import be.gartania.connector.core.utils.I18nHelper;
import be.gartania.connector.core.utils.PropertyHandler;
import be.gartania.connector.recipe.executor.dto.ListOpenPrescriptionsResultWithExceptions;
import be.gartania.connector.recipe.utils.executorlistopenprescriptions.MultiThreadedExecutorListOpenPrescriptionsUseCase;
import be.gartania.connector.recipe.utils.executorlistopenprescriptions.SingleThreadedExecutorListOpenPrescriptionsUseCase;
import be.gartania.connector.recipe.utils.prescriberlistprescriptions.MultiThreadedPrescriberListPrescriptionsUseCase;
import be.recipe.api.crypto.Message;
import be.recipe.api.prescriber.ListPrescriptions;
import be.recipe.api.series.PartialResult;
import be.recipe.services.executor.GetOpenPrescriptionForExecutor;
import be.recipe.services.executor.ListOpenPrescriptionsResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import java8.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

public class ListPrescriptionsUseCasesTest extends WithSession {
    private static final PropertyHandler SETTINGS = PropertyHandler.getInstance();
    private static final ETKHelper ETK_HELPER = new ETKHelper(SETTINGS, new EncryptionUtils(SETTINGS));
    /**
     * Set once in createKeys and shared by every test. The first key seals two of the open
     * prescriptions and the second key seals one.
     */
    private static Message.Cipher.Key first;
    private static Message.Cipher.Key second;

    @BeforeClass
    public static void createKeys() {
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        // refresh runs before create, with the shared settings.
        registry.refresh(SETTINGS);
        first = registry.create("72070539942");
        second = registry.create("85010112345");
    }

    @Test
    public void singleThreadedDecryptsNewestFirst() throws Exception {
        ListOpenPrescriptionsResult result = new SingleThreadedExecutorListOpenPrescriptionsUseCase(ETK_HELPER).execute(openPrescriptions());

        // The input order is middle, newest, oldest, created at 2000, 3000 and 1000 ms. Newest
        // first therefore means sorting by creation date, latest first.
        assertEquals(Arrays.asList("newest", "middle", "oldest"), texts(result));
        // The paging flag and the session token must come through unchanged from the input.
        assertTrue(result.isHasMoreResults());
        assertEquals("page-2", result.getSession());
    }

    @Test
    public void singleThreadedGivesNullOrAnEmptyListBack() {
        SingleThreadedExecutorListOpenPrescriptionsUseCase useCase = new SingleThreadedExecutorListOpenPrescriptionsUseCase(ETK_HELPER);
        ListOpenPrescriptionsResult empty = new ListOpenPrescriptionsResult();

        // A null input gives null back.
        assertNull(useCase.execute(null));
        // An empty result comes back as the same instance, not as a copy.
        assertSame(empty, useCase.execute(empty));
    }

    @Test
    public void multiThreadedDecryptsNewestFirst() throws Exception {
        ListOpenPrescriptionsResult result = new MultiThreadedExecutorListOpenPrescriptionsUseCase(ETK_HELPER).execute(openPrescriptions());

        assertEquals(Arrays.asList("newest", "middle", "oldest"), texts(result));
        // The multi-threaded variant must give the same order as the single-threaded one.
        assertTrue(result.isHasMoreResults());
    }

    @Test
    public void eachPrescriptionKeepsItsOwnError() throws Exception {
        ListOpenPrescriptionsResult prescriptions = openPrescriptions();
        // Taken by input index before any sorting: index 0 is the middle prescription and index 1
        // the newest.
        GetOpenPrescriptionForExecutor unknown = prescriptions.getPrescriptions().get(0);
        GetOpenPrescriptionForExecutor known = prescriptions.getPrescriptions().get(1);
        byte[] sealed = unknown.getPrescription();
        // Only the id is swapped, for the Base64 of 16 zero bytes. The sealed bytes stay the same,
        // so this prescription's key fetch is expected to fail.
        unknown.setEncryptionKeyId(Base64.encodeBase64String(new byte[16]));

        ListOpenPrescriptionsResultWithExceptions result = new MultiThreadedExecutorListOpenPrescriptionsUseCase(ETK_HELPER).executeWithExceptions(prescriptions);

        // The failed prescription stays in the list instead of being dropped.
        assertEquals(3, result.getPrescriptions().size());
        // Its content must be left sealed, byte for byte.
        assertArrayEquals(sealed, unknown.getPrescription());
        // The error must carry the retrieve-key label, which shows the key fetch is where the
        // failure was recorded.
        assertEquals(I18nHelper.getLabel("technical.connector.error.retrieve.key"), result.getErrors().get(unknown).getMessage());
        assertEquals("newest", new String(known.getPrescription(), StandardCharsets.UTF_8));
        // A prescription that was decrypted maps to a null error.
        assertNull(result.getErrors().get(known));
    }

    @Test
    public void prescriberListComesBackInPlainText() throws Exception {
        // The second entry has no content at all, to check that null passes through as null.
        final List<ListPrescriptions.Response.Encrypted> encrypted = Arrays.<ListPrescriptions.Response.Encrypted>asList(
                new ListPrescriptions.Response.Encrypted.Simple(first.id().toString(), seal(first, "amoxicillin")),
                new ListPrescriptions.Response.Encrypted.Simple(second.id().toString(), null));
        // One page flagged as having more pages and hidden items. Its stream is built on demand
        // from the list.
        ListPrescriptions.PartialResult<ListPrescriptions.Response.Encrypted> page = ListPrescriptions.PartialResult.Simple.wrap(
                new PartialResult.Simple<ListPrescriptions.Response.Encrypted>(() -> StreamSupport.stream(encrypted)).hasMore(true)).hasHidden(true);

        ListPrescriptions.PartialResult<ListPrescriptions.Response.PlainText> result = new MultiThreadedPrescriberListPrescriptionsUseCase(ETK_HELPER, KgssIdentifierType.NIHII).execute(page);

        // Both flags must carry over to the plain-text result.
        assertTrue(result.hasMore());
        assertTrue(result.hasHidden());
        assertEquals(2, result.list().size());
        for (ListPrescriptions.Response.PlainText prescription : result.list()) {
            // Results may come back in any order, so each is matched by its key id. The first
            // key's entry must read amoxicillin and the other must be null.
            assertEquals(prescription.encryptionKey().equals(first.id().toString()) ? "amoxicillin" : null, prescription.content());
        }
    }

    @Test
    public void noPrescriberListGivesAnEmptyResult() {
        // A null page is treated as an empty one, with hasMore false.
        ListPrescriptions.PartialResult<ListPrescriptions.Response.PlainText> result = new MultiThreadedPrescriberListPrescriptionsUseCase(ETK_HELPER, KgssIdentifierType.NIHII).execute(null);

        assertTrue(result.list().isEmpty());
        assertFalse(result.hasMore());
    }

    /**
     * Three prescriptions in no order, two of them under the same key.
     */
    private static ListOpenPrescriptionsResult openPrescriptions() throws Exception {
        ListOpenPrescriptionsResult result = new ListOpenPrescriptionsResult();
        // Creation dates are in milliseconds; only their order matters to the sorting tests.
        result.getPrescriptions().add(openPrescription(first, "middle", 2000));
        result.getPrescriptions().add(openPrescription(second, "newest", 3000));
        result.getPrescriptions().add(openPrescription(first, "oldest", 1000));
        result.setHasMoreResults(true);
        result.setSession("page-2");
        return result;
    }

    private static GetOpenPrescriptionForExecutor openPrescription(Message.Cipher.Key key, String text, long created) throws Exception {
        GetOpenPrescriptionForExecutor prescription = new GetOpenPrescriptionForExecutor();
        prescription.setEncryptionKeyId(key.id().toString());
        prescription.setPrescription(seal(key, text));
        prescription.setCreationDate(new Date(created));
        return prescription;
    }

    /**
     * As a prescriber's software seals a prescription: GZIP, then AES/CBC with the IV in front.
     */
    private static byte[] seal(Message.Cipher.Key key, String text) throws Exception {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] iv = new byte[16];
        // A fresh random IV for each seal, so equal texts give different sealed bytes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key.secret(), new IvParameterSpec(iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        // IV first and ciphertext after it, the layout Crypto.unsealForUnknown reads.
        sealed.write(iv);
        sealed.write(cipher.doFinal(compressed.toByteArray()));
        return sealed.toByteArray();
    }

    private static List<String> texts(ListOpenPrescriptionsResult result) {
        List<String> texts = new ArrayList<String>();
        for (GetOpenPrescriptionForExecutor prescription : result.getPrescriptions()) {
            // Reads each prescription's content as UTF-8 text, which only works once the use case
            // has replaced the sealed bytes with plain text.
            texts.add(new String(prescription.getPrescription(), StandardCharsets.UTF_8));
        }
        return texts;
    }
}
