package es.cylatro.android.lib.activation;

/**
 * Receives the result of a licence check made by the ActivationEngine.
 */
public interface ActivationStatusListener {

    /**
     * @param msgResId string resource with the reason
     */
    public void handleInvalidLicense(int msgResId);

    public void handleValidLicense();

}
