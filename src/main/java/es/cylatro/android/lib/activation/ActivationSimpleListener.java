package es.cylatro.android.lib.activation;

/**
 * Told by the ActivationSimpleEngine when the activation status changes.
 */
public interface ActivationSimpleListener {

    public void onActivationStatusChanged(boolean isActivated);

}
