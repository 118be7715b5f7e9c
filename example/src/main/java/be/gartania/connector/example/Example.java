/*
 * Runs the connector once from end to end in a single process. It opens a session, creates two
 * message keys in the key registry, and reads them back one at a time and together. It then seals
 * two prescription texts with those keys, the way a prescriber's software would. The sealed bytes,
 * each tagged with its key id, go through the pharmacy listing use cases (one thread, many
 * threads, and many threads with errors collected) and then through the prescriber listing, and
 * every result is printed. main opens the session before any key work and refreshes the registry
 * before it creates keys.
 */
package be.gartania.connector.example;

import be.gartania.connector.common.ehealth.EhealthKeyRegistry;
import be.gartania.connector.core.domain.KgssIdentifierType;
import be.gartania.connector.core.ehealth.services.OptimizedKgssServiceImpl;
import be.gartania.connector.core.ehealth.services.SessionService;
import be.gartania.connector.core.ehealth.services.SessionServiceImpl;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.EncryptionUtils;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import java8.util.stream.StreamSupport;

/**
 * Calls the library as a prescriber's or a pharmacy's software would.
 */
public final class Example {

    private Example() {
    }

    /**
     * Every checked failure propagates out of main, so the first error ends the run and no later
     * step is attempted.
     */
    public static void main(String[] args) throws Exception {
        SessionService sessionService = new SessionServiceImpl();
        sessionService.createFallbackSession("72070539942", "encryption-password", "holderofkey-password");
        System.out.println("Session valid: " + sessionService.isValidSession());

        PropertyHandler settings = PropertyHandler.getInstance();
        // Both the helper and its EncryptionUtils are built from the same PropertyHandler
        // instance, and all four use cases below share this one helper.
        ETKHelper etkHelper = new ETKHelper(settings, new EncryptionUtils(settings));
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        registry.refresh(settings);
        // Each key's id later tags the bytes sealed with it; that id is how the listing steps find
        // the key to open them.
        Message.Cipher.Key first = registry.create("72070539942");
        Message.Cipher.Key second = registry.create("85010112345");
        System.out.println("Created keys: " + first.id() + " " + second.id());
        System.out.println("Fetched back: " + registry.get(first.id()).id());
        // The ids are passed as strings in a HashSet, so a repeated id would be asked for once.
        // Only the returned map's key set is printed, and its order is not fixed.
        System.out.println("Fetched at once: " + new OptimizedKgssServiceImpl().retrieveMultipleKeysWithoutCache(
                new HashSet<String>(Arrays.asList(first.id().toString(), second.id().toString())),
                etkHelper.getSystemETK().get(0).getEncoded(), etkHelper.getKGSS_ETK().get(0).getEncoded()).keySet());

        // The prescription server hands on what the prescriber's software sealed.
        byte[] amoxicillin = seal(first, "Amoxicillin 500 mg, three times a day");
        byte[] ibuprofen = seal(second, "Ibuprofen 400 mg, when needed");
        // openPrescriptions is called again for every run, so each use case gets its own freshly
        // built result instead of one shared between runs.
        print("One thread", new SingleThreadedExecutorListOpenPrescriptionsUseCase(etkHelper).execute(openPrescriptions(first, amoxicillin, second, ibuprofen)));
        // One multi-threaded instance serves both execute and executeWithExceptions below.
        MultiThreadedExecutorListOpenPrescriptionsUseCase multiThreaded = new MultiThreadedExecutorListOpenPrescriptionsUseCase(etkHelper);
        print("Many threads", multiThreaded.execute(openPrescriptions(first, amoxicillin, second, ibuprofen)));
        // The errors come back as a map, and only its values go into the label. The result itself
        // is a ListOpenPrescriptionsResult, so the same print method lists its prescriptions.
        ListOpenPrescriptionsResultWithExceptions withExceptions = multiThreaded.executeWithExceptions(openPrescriptions(first, amoxicillin, second, ibuprofen));
        print("Many threads, errors " + withExceptions.getErrors().values(), withExceptions);

        // Declared final because the lambda below captures it. Each entry pairs a key id string
        // with sealed bytes, the same pairing the pharmacy path uses.
        final List<ListPrescriptions.Response.Encrypted> encrypted = Arrays.<ListPrescriptions.Response.Encrypted>asList(
                new ListPrescriptions.Response.Encrypted.Simple(first.id().toString(), amoxicillin),
                new ListPrescriptions.Response.Encrypted.Simple(second.id().toString(), ibuprofen));
        // Every call of the lambda builds a new stream over the same two-entry list. wrap adapts
        // the series PartialResult to the ListPrescriptions form the use case takes.
        ListPrescriptions.PartialResult<ListPrescriptions.Response.PlainText> prescribed = new MultiThreadedPrescriberListPrescriptionsUseCase(etkHelper, KgssIdentifierType.NIHII)
                .execute(ListPrescriptions.PartialResult.Simple.wrap(new PartialResult.Simple<ListPrescriptions.Response.Encrypted>(() -> StreamSupport.stream(encrypted))));
        for (ListPrescriptions.Response.PlainText prescription : prescribed.list()) {
            System.out.println("Prescriber: " + prescription.content());
        }
    }

    private static ListOpenPrescriptionsResult openPrescriptions(Message.Cipher.Key firstKey, byte[] firstSealed, Message.Cipher.Key secondKey, byte[] secondSealed) {
        ListOpenPrescriptionsResult result = new ListOpenPrescriptionsResult();
        // The first entry is dated one day back: 86400000 ms is 24 × 60 × 60 × 1000. The second is
        // dated at the time of the call.
        result.getPrescriptions().add(openPrescription(firstKey, firstSealed, new Date(System.currentTimeMillis() - 86400000L)));
        result.getPrescriptions().add(openPrescription(secondKey, secondSealed, new Date()));
        return result;
    }

    private static GetOpenPrescriptionForExecutor openPrescription(Message.Cipher.Key key, byte[] sealed, Date created) {
        GetOpenPrescriptionForExecutor prescription = new GetOpenPrescriptionForExecutor();
        // The key id is stored as the same toString form that main passes to the KGSS lookup and
        // to the prescriber entries.
        prescription.setEncryptionKeyId(key.id().toString());
        prescription.setPrescription(sealed);
        prescription.setCreationDate(created);
        return prescription;
    }

    /**
     * Whatever bytes each entry holds after the run are decoded as UTF-8. Readable text appears
     * only where those bytes are the opened prescription; sealed bytes would print as noise.
     */
    private static void print(String label, ListOpenPrescriptionsResult result) {
        for (GetOpenPrescriptionForExecutor prescription : result.getPrescriptions()) {
            System.out.println(label + ": " + new String(prescription.getPrescription(), StandardCharsets.UTF_8));
        }
    }

    /**
     * As a prescriber's software seals a prescription: GZIP, then AES/CBC with the IV in front.
     */
    private static byte[] seal(Message.Cipher.Key key, String text) throws Exception {
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the stream at the end of the try writes the GZIP trailer. compressed is read
        // only after that, since reading it inside the block would give a stream without its end.
        try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        // 16 bytes is the AES block size, which is the IV length CBC requires.
        byte[] iv = new byte[16];
        // A fresh random IV on every call means that sealing the same text twice gives different
        // bytes.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // init throws InvalidKeyException unless key.secret() is an AES key of 16, 24 or 32 bytes.
        cipher.init(Cipher.ENCRYPT_MODE, key.secret(), new IvParameterSpec(iv));
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        // The IV goes first, so a reader takes the first 16 bytes as the IV and the rest as
        // ciphertext. For example, 45 compressed bytes pad to 48, giving 64 bytes in all.
        sealed.write(iv);
        // PKCS5 always adds 1 to 16 padding bytes, so a compressed length that is already a
        // multiple of 16 still grows by a full block.
        sealed.write(cipher.doFinal(compressed.toByteArray()));
        return sealed.toByteArray();
    }
}
