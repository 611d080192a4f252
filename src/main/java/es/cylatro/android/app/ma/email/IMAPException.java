/*
 * Checked exception that carries only a message text.
 */
package es.cylatro.android.app.ma.email;

public class IMAPException extends Exception {

	public IMAPException(String msg)
	{
		super(msg);
	}
}
