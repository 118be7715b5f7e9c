/*
 * Creates and fetches the symmetric keys that protect prescription content through the KGSS
 * service. The create method gathers every party allowed to read a new key: the configured
 * prescriber, all recognised pharmacies, the patient and five prescriber categories.
 * CreateKeyCommand visits each of these owners, turns it into an attribute designator string, and
 * asks KGSS for a key bound to that list. The get method asks KGSS for an existing key by its id.
 * Both need the ETK helper that refresh sets, so refresh must be called before either of them.
 */
package be.gartania.connector.common.ehealth;

import be.gartania.connector.core.ehealth.services.KgssService;
import be.gartania.connector.core.ehealth.services.KgssServiceImpl;
import be.gartania.connector.core.exceptions.IntegrationModuleException;
import be.gartania.connector.core.utils.ETKHelper;
import be.gartania.connector.core.utils.EncryptionUtils;
import be.gartania.connector.core.utils.PropertyHandler;
import be.ehealth.technicalconnector.service.kgss.domain.KeyResult;
import be.fgov.ehealth.etee.crypto.encrypt.EncryptionToken;
import be.recipe.api.Prescription;
import be.recipe.api.crypto.Message;
import be.recipe.api.executor.Executor;
import be.recipe.api.patient.Patient;
import be.recipe.api.prescriber.Prescriber;
import be.recipe.api.prescriber.PrescriberType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import java8.util.function.Consumer;
import java8.util.function.Functions;
import java8.util.stream.RefStreams;
import java8.util.stream.Stream;

/**
 * Default implementation of the eHealth Key Registry.
 */
public class EhealthKeyRegistry implements Message.Cipher.Key.DB<Prescription.OnContent> {

    /**
     * The %TYPE% and %PRESCRIBER_NIHII% placeholders are filled in process(Prescriber); for
     * example a DOCTOR with id 12345678901 gives "...:nihii:doctor:nihii11,12345678901".
     */
    private static final String the_prescription_prescriber = "urn:be:fgov:identification-namespace,urn:be:fgov:person:ssin:ehealth:1.0:nihii:%TYPE%:nihii11,%PRESCRIBER_NIHII%";
    private static final String the_patient = "urn:be:fgov:identification-namespace,urn:be:fgov:person:ssin,%PATIENT_SSIN%";
    /**
     * Category designators end in a bare comma with no value after it, while known_executors ends
     * in the value true.
     */
    private static final String known_dentists = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:dentist:nihii11,";
    private static final String known_physicians = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:doctor:nihii11,";
    private static final String known_midwifes = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:midwife:nihii11,";
    private static final String known_nurses = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:nurse:nihii11,";
    private static final String known_hospitals = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:ehealth:1.0:hospital:nihii-number,";
    private static final String known_executors = "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:ehealth:1.0:pharmacy:nihii-number:recognisedpharmacy:boolean,true";

    /**
     * Holds the instance returned by KgssServiceImpl.getInstance(); refresh calls clear on it.
     */
    private final KgssService kgss;

    /**
     * Read by prescriber() on every create, so a refresh changes which prescriber is added to
     * later keys.
     */
    private PropertyHandler configuration;
    /**
     * Stays null until refresh is called; get and create both dereference it.
     */
    private ETKHelper etkHelper;

    public EhealthKeyRegistry() {
        this(PropertyHandler.getInstance());
    }

    public EhealthKeyRegistry(PropertyHandler configuration) {
        this.kgss = KgssServiceImpl.getInstance();
        this.configuration = configuration;
    }

    @Override
    public final Message.Cipher.Key create(String patient_id) {
        List<Message.Cipher.Key.Owner<Prescription.OnContent>> credentials = new ArrayList<Message.Cipher.Key.Owner<Prescription.OnContent>>();
        // Creating a key with the prescriber, a recognized pharmacy, the patient and any other health professional will mean that all of them should be able to access it.
        credentials.add(Executor.All.all());
        credentials.add(Patient.ID.patientID(patient_id));
        credentials.add(PrescriberType.DOCTOR);
        credentials.add(PrescriberType.HOSPITAL);
        credentials.add(PrescriberType.DENTIST);
        credentials.add(PrescriberType.MIDWIFE);
        credentials.add(PrescriberType.NURSE);

        // CreateKeyCommand puts the configured prescriber in front of these seven owners. For a
        // hospital prescriber no designator is added for the prescriber itself, so the request
        // carries seven designators instead of eight.
        return new CreateKeyCommand().execute(credentials.toArray(new Message.Cipher.Key.Owner[0]));
    }

    @Override
    public Message.Cipher.Key get(Message.Cipher.Key.ID key_id) {
        try {
            // Only the first token in each list is used, so an empty list throws
            // IndexOutOfBoundsException. The argument order here differs from the retrieveNewKey
            // call.
            EncryptionToken etk = etkHelper.getKGSS_ETK().get(0);
            EncryptionToken target_etk = etkHelper.getSystemETK().get(0);

            // The key id's toString(), encoded as UTF-8, is sent as the key identifier.
            KeyResult result = kgss.retrieveKeyFromKgss(key_id.toString().getBytes(StandardCharsets.UTF_8), target_etk.getEncoded(), etk.getEncoded());

            return key(result);
        } catch (IntegrationModuleException e) {
			// Any integration failure, not only a missing key, is reported to callers as NotFound.
			throw new Message.Cipher.Key.NotFound();
        }
    }

    private Message.Cipher.Key key(KeyResult result) {
        // Builds a simple key from the id and secret key that KGSS returned.
        return Message.Cipher.Key.Simple.key(Message.Cipher.Key.ID.keyID(result.getKeyId()), result.getSecretKey());
    }

    public void refresh(PropertyHandler props) {
    	// Builds a fresh ETKHelper and its EncryptionUtils from the same properties.
    	refresh(new ETKHelper(props, new EncryptionUtils(props)), props);
    }

	/**
	 * Replaces the helper and the configuration together and clears the KGSS service.
	 */
	public void refresh(ETKHelper helper, PropertyHandler props) {
    	this.etkHelper = helper;
    	this.configuration = props;
		this.kgss.clear();
	}

    /**
     * Acts as a visitor over key owners. Because credentialTypes accumulates entries, each create
     * call uses a new command, which keeps designators from earlier keys out of the request.
     */
    private class CreateKeyCommand implements Prescription.OnContent {
        private final List<String> credentialTypes = new ArrayList<String>();

        @SafeVarargs
        public final Message.Cipher.Key execute(Message.Cipher.Key.Owner<Prescription.OnContent>... args) {
            // Joins a one-element stream holding the prescriber with the args stream, and flattens
            // them with identity. Each owner calls back the process overload for its own kind, so
            // the configured prescriber's designator comes first.
            RefStreams.of(RefStreams.<Message.Cipher.Key.Owner<Prescription.OnContent>>of(prescriber()), RefStreams.of(args)).flatMap(Functions.<Stream<Message.Cipher.Key.Owner<Prescription.OnContent>>>identity()).forEach(new Consumer<Message.Cipher.Key.Owner<Prescription.OnContent>>() {
                @Override
                public void accept(Message.Cipher.Key.Owner<Prescription.OnContent> it) {
                    it.process(CreateKeyCommand.this);
                }
            });

            EncryptionToken etk = etkHelper.getKGSS_ETK().get(0);
            EncryptionToken target_etk = etkHelper.getSystemETK().get(0);

            // The three middle parameters are passed as null; only the KGSS ETK, the designators
            // and the system ETK are supplied.
            return key(kgss.retrieveNewKey(etk.getEncoded(), credentialTypes, null, null, null, target_etk.getEncoded()));
        }

        @Override
        public void process(Patient.ID patient) {
            // For a patient id whose toString is 12345678901, this adds
            // "...person:ssin,12345678901".
            credentialTypes.add(the_patient.replaceAll("%PATIENT_SSIN%", patient.toString()));
        }

        @Override
        public void process(Executor.ID executor) {
            // Only Executor.All is used by create; an owner for one specific executor makes key
            // creation fail.
            throw new UnsupportedOperationException();
        }

        @Override
        public void process(Executor.All executor) {
            credentialTypes.add(known_executors);
        }

        @Override
        public void process(PrescriberType prescriber) {
            // PHYSIOTHERAPIST, and any other value without a case, falls to the default branch and
            // throws.
            switch (prescriber) {
                case DOCTOR:
                    credentialTypes.add(known_physicians);
                    break;
                case HOSPITAL:
                    credentialTypes.add(known_hospitals);
                    break;
                case DENTIST:
                    credentialTypes.add(known_dentists);
                    break;
                case MIDWIFE:
                    credentialTypes.add(known_midwifes);
                    break;
                case NURSE:
                    credentialTypes.add(known_nurses);
                    break;
                default:
                    throw new IllegalArgumentException("Type " + prescriber + "!");
            }
        }

        @Override
        public void process(Prescriber prescriber) {
            // Hospital prescribers get no personal designator here. The hospital category is added
            // instead through PrescriberType.HOSPITAL in create.
            if (prescriber.type() != PrescriberType.HOSPITAL)
                credentialTypes.add(the_prescription_prescriber.replaceAll("%TYPE%", prescriber.type().name().toLowerCase()).replaceAll("%PRESCRIBER_NIHII%", prescriber.id().toString()));
        }
    }

    private Prescriber.Simple prescriber() {
        // Takes the prescriber type from the SAML attribute designator property and the id from
        // user.nihii.
        return Prescriber.Simple.prescriber(prescriberType(configuration.getProperty("sessionmanager.samlattributedesignator.3")), Prescriber.ID.prescriberID(configuration.getProperty("user.nihii")));
    }
    
    /**
     * Maps a certified attribute designator to its PrescriberType, and both dentist designator
     * forms map to DENTIST. A null type throws NullPointerException from the String switch, and an
     * unknown one throws IllegalArgumentException.
     */
    public static PrescriberType prescriberType(String type) {
    	switch (type) {
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:doctor:nihii11":
    		return PrescriberType.DOCTOR;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:dentist:nihii11":
    		return PrescriberType.DENTIST;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:dentist:nihii11":
    		return PrescriberType.DENTIST;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:midwife:nihii11":
    		return PrescriberType.MIDWIFE;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:nurse:nihii11":
    		return PrescriberType.NURSE;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:person:ssin:ehealth:1.0:nihii:physiotherapist:nihii11":
    		return PrescriberType.PHYSIOTHERAPIST;
    	case "urn:be:fgov:certified-namespace:ehealth,urn:be:fgov:ehealth:1.0:certificateholder:hospital:nihii-number":
    		return PrescriberType.HOSPITAL;
    	default:
    		throw new IllegalArgumentException("Unknown prescriber type! ["+type+"]");
    	}
    }
}
