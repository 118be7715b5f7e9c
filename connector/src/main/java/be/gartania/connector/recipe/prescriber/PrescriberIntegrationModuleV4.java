/*
 * Declares the prescriber operations of a recipe integration module: creating prescriptions singly
 * or as a list, reading status, history, open identifiers and validation properties, fetching and
 * revoking prescriptions, sending notifications and handling feedback. By extending three recipe
 * API command interfaces, it also requires implementations to answer list-prescriptions,
 * put-vision and get-prescription commands with plain-text results. The getData and putData
 * overloads pair each service parameter type with its own result type, so the argument's declared
 * class picks the overload at compile time.
 */
package be.gartania.connector.recipe.prescriber;

import be.gartania.connector.recipe.prescriber.dto.CreatePrescriptionDTO;
import be.ehealth.technicalconnector.exception.TechnicalConnectorException;
import be.recipe.api.Prescription;
import be.recipe.api.prescriber.GetPrescription;
import be.recipe.api.prescriber.ListPrescriptions;
import be.recipe.api.prescriber.PutVisionOtherPrescribers;
import be.recipe.api.prescriber.VisionOtherPrescribers;
import be.recipe.services.prescriber.GetPrescriptionForPrescriberResult;
import be.recipe.services.prescriber.GetPrescriptionStatusParam;
import be.recipe.services.prescriber.GetPrescriptionStatusResult;
import be.recipe.services.prescriber.ListFeedbackItem;
import be.recipe.services.prescriber.ListOpenRidsParam;
import be.recipe.services.prescriber.ListOpenRidsResult;
import be.recipe.services.prescriber.ListRidsHistoryParam;
import be.recipe.services.prescriber.ListRidsHistoryResult;
import be.recipe.services.prescriber.PutVisionParam;
import be.recipe.services.prescriber.PutVisionResult;
import be.recipe.services.prescriber.ValidationPropertiesParam;
import be.recipe.services.prescriber.ValidationPropertiesResult;

import java.util.List;

public interface PrescriberIntegrationModuleV4 extends ListPrescriptions.Command<ListPrescriptions, ListPrescriptions.Response.PlainText>,
		PutVisionOtherPrescribers.Command<PutVisionOtherPrescribers>, GetPrescription.Command<GetPrescription, Prescription.PlainText> {
	String createPrescription(boolean signature, String transactionId, byte[] context, String description, String pharmaceuticalForm, String mvs);

	/**
	 * Same as the six-argument form but also takes a VisionOtherPrescribers value.
	 */
	String createPrescription(boolean signature, String transactionId, byte[] context, String description, String pharmaceuticalForm, VisionOtherPrescribers visionOtherPrescribers, String mvs);

	/**
	 * Each getData overload differs only in parameter type, so the result type follows from the
	 * parameter passed.
	 */
	GetPrescriptionStatusResult getData(GetPrescriptionStatusParam command);

	ListRidsHistoryResult getData(ListRidsHistoryParam command);

	PutVisionResult putData(PutVisionParam command);

	ListOpenRidsResult getData(ListOpenRidsParam command);

	ValidationPropertiesResult getData(ValidationPropertiesParam command);

	/**
	 * Shortest overload: it omits the pharmaceuticalForm, mvs and vision arguments.
	 */
	String createPrescription(boolean signature, String transactionId, byte[] context, String description);

	void prepareCreatePrescription(String patientId);

	GetPrescriptionForPrescriberResult getPrescription(String ric);

	void revokePrescription(String rid, String reason);

	void sendNotification(byte[] recipientCrossCarriers, String credentialId, String prescriberNihii, String prescriberName);

	/**
	 * Same as the four-argument form but without prescriberName.
	 */
	void sendNotification(byte[] recipientCrossCarriers, String credentialId, String prescriberNihii);

	void updateFeedbackFlag(String feedbackId, boolean flag);

	List<ListFeedbackItem> listFeedback(boolean showDeleted);

	/**
	 * The only method here that declares the checked TechnicalConnectorException, so callers of
	 * this batch form must handle it. It takes and returns lists of the same DTO type.
	 */
	List<CreatePrescriptionDTO> createPrescriptions(List<CreatePrescriptionDTO> createPrescriptions) throws TechnicalConnectorException;
}
