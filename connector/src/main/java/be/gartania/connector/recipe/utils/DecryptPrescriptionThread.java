/*
 * A contract for a job started with execute() whose failure, if any, is read afterwards through
 * getError() as an IntegrationModuleException.
 */
package be.gartania.connector.recipe.utils;

import be.gartania.connector.core.exceptions.IntegrationModuleException;

public interface DecryptPrescriptionThread {
	void execute();

	IntegrationModuleException getError();
}
