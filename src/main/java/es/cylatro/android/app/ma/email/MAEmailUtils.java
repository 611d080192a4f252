package es.cylatro.android.app.ma.email;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.NewsAddress;

public class MAEmailUtils
{
	/**
	 * Generates a string from an array of Address objects that is suitable for presentation.
	 *
	 * @param addresses an array of address objects
	 * @return the addresses separated by commas, or an empty string if the array is null.
	 */
	static String getAddressListString(Address[] addresses)
	{
		String result = "";
		if (addresses == null)
		{
			return "";
		}
		int length = addresses.length;
		for (int i = 0; i < length; i++)
		{
			if (i > 0)
			{
				result += ", ";
			}
			if (addresses[i] instanceof InternetAddress)
			{
				result += ((InternetAddress)addresses[i]).toUnicodeString();
			}
			else if (addresses[i] instanceof NewsAddress)
			{
				NewsAddress address = (NewsAddress) addresses[i];
				result += address.getNewsgroup() + "<" + address.getHost() + ">";
			}
		}
		return result;
	} // getAddressListString()
} // MAEmailUtils
