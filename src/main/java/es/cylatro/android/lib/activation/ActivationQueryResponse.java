package es.cylatro.android.lib.activation;

import java.util.Date;

/** 
 * This class holds the result of an activation query. After activation is done, you can use the
 * ActivationLib.queryActivation() method in order to know informations about the stored license.
 * These are contained into an object of type ActivationQueryResponse.<br/>
 * If it is a trial or subscription activation with a valid activationExpiration, it can
 * give you the number of remaining days to expiration.
**/
public class ActivationQueryResponse {
	/**
	 * number of milliseconds in one hour
	 */
	private static final long MILLISECS_PER_HOUR = (1000l * 60l * 60l);
	/**
	 * number of milliseconds in one minute
	 */
	private static final long MILLISECS_PER_MINUTE = (1000l * 60l);
	/**
	 *  1 day has 24 hours, 1 hour has 60 minutes, 1 minute has 60 seconds
	 *  and 1 second has 1000 milliseconds, so 1 day has 
	 *  (24 hours) * (60 minutes) * (60 seconds) * (1000 milliseconds) = 86400000L * milliseconds
	 */
	private static final long MILLISECS_PER_DAY = (MILLISECS_PER_HOUR * 24l);
	/**
	 * Unknown activation status.
	 */
	public static final int EStatus_Unknown        = 0;
	/**
	 * The license is valid.
	 */
	public static final int EStatus_Valid          = 1;
	/**
	 * The saved activation refers to another version of the activated component.
	 */
	public static final int EStatus_InvalidVersion = 2;
	/**
	 * License has expired. This is the state of a saved activation which has expired.
	 */
	public static final int EStatus_Expired        = 3;
	/**
	 * A re-activation is required.
	 */
	public static final int EEStatus_ReactivationRequired = 4;
	/**
	 * Current status regarding activation.
	 */
	public int    status            = EStatus_Unknown;
	/**
	 * Activation start date.
	 */
	public Date   activationDate    = null;
	/**
	 * Expiration date of activation. Plays an important role with trial activations.
	 */
	public Date   activationExpiration = null;
	/**
	 * Type of activation, among: ActivationLib.EActivationType_Trial, ActivationLib.EActivationType_Full,
	 * ActivationLib.EActivationType_Subscription.
	 */
	public int activationType = ActivationLib.EActivationType_Unknown;
	/**
	 * Major version number saved.
	 */
	public int majorVersion = 255;
	/**
	 * Minor version number saved.
	 */
	public int minorVersion = 255;
	
	/**
	 * Number of days until expiration. This function will return a meaningful value only if the
	 * product has an expiration date associated with it, like trial or subscription activations.
	 * In other cases, the function will return -1.
	 *
	 * @return The number of days until this product will expire.<br/>
	 *         -1 if the product has no expiration data associated with it.
	 */
	public int daysUntilExpiration() {
		// Compute the number of days before the current activation will expire.
		int result = -1;
		if (activationDate != null && activationExpiration != null &&
				(activationType == ActivationLib.EActivationType_Trial ||
				activationType == ActivationLib.EActivationType_Subscription)) {
			Date laterDate   = activationExpiration;
			Date currentDate = new Date();
			
			// Update the dates to be UTC so that when we subtract them we get a reasonable difference.
			int offset;
			
			offset = laterDate.getTimezoneOffset();
			long a = laterDate.getTime() + offset;
			
			offset = currentDate.getTimezoneOffset();
			long b = currentDate.getTime() + offset;
			
			long millisInExpDate = a - b ;
			result = (int)(millisInExpDate / MILLISECS_PER_DAY); 
		}
		return result;
	}
}
