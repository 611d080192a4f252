package es.cylatro.android.lib.activation;

import android.content.Context;

/**
 * A custom licence check, loaded by name by the ActivationEngine. checkLicense must end by
 * calling the engine's handleValidLicense or handleInvalidLicense.
 */
public interface ActivationCustom {

    public void initialize(Context context, ActivationEngine engine);

    public void checkLicense();

    public void onDestroy();

}
