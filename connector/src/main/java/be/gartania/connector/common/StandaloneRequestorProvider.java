/*
 * Gives the requestor id for calls made in this installation's own name, read from the shared
 * connector settings each time it is asked.
 */
package be.gartania.connector.common;

import be.gartania.connector.core.utils.PropertyHandler;

public final class StandaloneRequestorProvider {

    private StandaloneRequestorProvider() {
    }

    /**
     * The requestor is this installation itself: its configured NIHII.
     */
    public static String getRequestorIdInformation() {
        return PropertyHandler.getInstance().getProperty("user.nihii");
    }
}
