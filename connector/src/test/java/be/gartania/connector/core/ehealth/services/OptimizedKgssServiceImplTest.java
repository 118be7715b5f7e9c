/*
 * Tests fetching several KGSS keys in one call that bypasses the cache. Keys created through
 * EhealthKeyRegistry must come back under their Base64 ids with the same secrets. An unknown id
 * must make the whole call fail with IntegrationModuleException.
 */
package be.gartania.connector.core.ehealth.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import be.gartania.connector.WithSession;
import be.gartania.connector.common.ehealth.EhealthKeyRegistry;
import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.utils.EncryptionUtils;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.PropertyHandler;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.recipe.api.crypto.Message;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class OptimizedKgssServiceImplTest extends WithSession {
    private static final PropertyHandler SETTINGS = PropertyHandler.getInstance();
    /**
     * Built once per class; each retrieve looks the system and KGSS ETKs up in the depot again.
     */
    private static final ETKHelper ETK_HELPER = new ETKHelper(SETTINGS, new EncryptionUtils(SETTINGS));

    @Test
    public void fetchesEachKeyUnderItsId() {
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        registry.refresh(SETTINGS);
        Message.Cipher.Key first = registry.create("72070539942");
        Message.Cipher.Key second = registry.create("85010112345");

        // Ids are passed as Base64 text, and the returned map is keyed by that same text.
        Map<String, KeyResult> keys = retrieve(first.id().toString(), second.id().toString());

        assertEquals(2, keys.size());
        assertArrayEquals(first.secret().getEncoded(), keys.get(first.id().toString()).getSecretKey().getEncoded());
        assertArrayEquals(second.secret().getEncoded(), keys.get(second.id().toString()).getSecretKey().getEncoded());
    }

    @Test(expected = IntegrationModuleException.class)
    public void anUnknownIdFails() {
        // The id is built from 16 zero bytes, and the test expects the whole call to throw instead
        // of returning a partial map.
        retrieve(Base64.encodeBase64String(new byte[16]));
    }

    private static Map<String, KeyResult> retrieve(String... ids) {
        // Ids go in as a set, so duplicates collapse. The first ETK in each depot list is used.
        return new OptimizedKgssServiceImpl().retrieveMultipleKeysWithoutCache(new HashSet<String>(Arrays.asList(ids)),
                ETK_HELPER.getSystemETK().get(0).getEncoded(), ETK_HELPER.getKGSS_ETK().get(0).getEncoded());
    }
}
