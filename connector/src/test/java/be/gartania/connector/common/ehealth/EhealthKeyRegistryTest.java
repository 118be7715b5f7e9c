/*
 * Tests EhealthKeyRegistry against KGSS in a live session. Keys it creates must list the expected
 * readers in order and be fetchable again by id, and an unknown id must raise NotFound. The reader
 * list is read back by decoding the key id and asking the connector's KGSS client. prescriberType
 * is checked for every designator it maps and for one it refuses.
 */
package be.gartania.connector.common.ehealth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import be.gartania.connector.WithSession;
import be.gartania.connector.core.utils.PropertyHandler;
import be.ehealth.technicalconnector.service.kgss.impl.KgssServiceImpl;
import be.recipe.api.crypto.Message;
import be.recipe.api.prescriber.PrescriberType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;

public class EhealthKeyRegistryTest extends WithSession {
    /**
     * Prefix shared by the certified-namespace reader entries. Each entry ends with a comma and a
     * value, which is empty when there is none.
     */
    private static final String CERTIFIED = "urn:be:fgov:certified-namespace:ehealth,";
    /**
     * The readers expected after any personal entry, in order. The hospital test expects exactly
     * this list with nothing in front.
     */
    private static final List<String> GROUPS = Arrays.asList(
            CERTIFIED + "urn:be:fgov:ehealth:1.0:pharmacy:nihii-number:recognisedpharmacy:boolean,true",
            "urn:be:fgov:identification-namespace,urn:be:fgov:person:ssin,72070539942",
            CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:doctor:nihii11,",
            CERTIFIED + "urn:be:fgov:ehealth:1.0:hospital:nihii-number,",
            CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:dentist:nihii11,",
            CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:midwife:nihii11,",
            CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:nurse:nihii11,");

    @Test
    public void createsAKeyForItsReadersAndGetsItBack() {
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        // refresh runs before create or get, here with the shared settings.
        registry.refresh(PropertyHandler.getInstance());

        Message.Cipher.Key key = registry.create("72070539942");

        // With the shared settings, the first reader is a personal doctor entry carrying its own
        // number, placed ahead of the group entries.
        assertEquals("urn:be:fgov:identification-namespace,urn:be:fgov:person:ssin:ehealth:1.0:nihii:doctor:nihii11,10000000001", readers(key).get(0));
        // Readers one to seven must equal GROUPS exactly, so their order matters; the subList end
        // of 8 is exclusive.
        assertEquals(GROUPS, readers(key).subList(1, 8));
        // The fetched key must have the same secret bytes as the key that was created.
        assertArrayEquals(key.secret().getEncoded(), registry.get(key.id()).secret().getEncoded());
    }

    @Test
    public void aHospitalGetsNoPersonalCredential() throws IOException {
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        // Overrides the designator setting numbered 3 with the hospital one; the rest of
        // connector.properties stays as loaded.
        registry.refresh(settings(CERTIFIED + "urn:be:fgov:ehealth:1.0:certificateholder:hospital:nihii-number"));

        // No personal entry is added for this designator, so the readers are GROUPS alone.
        assertEquals(GROUPS, readers(registry.create("72070539942")));
    }

    @Test(expected = Message.Cipher.Key.NotFound.class)
    public void aKeyThatKgssDoesNotHoldIsNotFound() {
        EhealthKeyRegistry registry = new EhealthKeyRegistry();
        registry.refresh(PropertyHandler.getInstance());
        // The id is built from 16 zero bytes, and the test expects get to raise NotFound for it
        // instead of returning a key.
        registry.get(Message.Cipher.Key.ID.keyID(Base64.encodeBase64String(new byte[16])));
    }

    @Test
    public void mapsEachDesignatorToItsType() {
        // Designators are given without the trailing comma and value used in reader entries.
        assertEquals(PrescriberType.DOCTOR, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:doctor:nihii11"));
        assertEquals(PrescriberType.DENTIST, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:dentist:nihii11"));
        // The dentist form with the nihii segment maps to the same type as the form without it.
        assertEquals(PrescriberType.DENTIST, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:dentist:nihii11"));
        assertEquals(PrescriberType.MIDWIFE, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:midwife:nihii11"));
        assertEquals(PrescriberType.NURSE, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:nurse:nihii11"));
        assertEquals(PrescriberType.PHYSIOTHERAPIST, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:physiotherapist:nihii11"));
        assertEquals(PrescriberType.HOSPITAL, EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:ehealth:1.0:certificateholder:hospital:nihii-number"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnknownDesignatorIsRefused() {
        // A designator with no prescriber type must be refused with IllegalArgumentException.
        EhealthKeyRegistry.prescriberType(CERTIFIED + "urn:be:fgov:person:ssin:ehealth:1.0:nihii:pharmacist:nihii11");
    }

    private static List<String> readers(Message.Cipher.Key key) {
        // The key id's Base64 text is decoded to raw bytes, the form the KGSS client takes when
        // listing allowed readers.
        return new KgssServiceImpl().getAllowedReaders(Base64.decodeBase64(key.id().toString()));
    }

    private static PropertyHandler settings(String designator) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = EhealthKeyRegistryTest.class.getResourceAsStream("/connector.properties")) {
            properties.load(in);
        }
        properties.setProperty("sessionmanager.samlattributedesignator.3", designator);
        return new PropertyHandler(properties);
    }
}
