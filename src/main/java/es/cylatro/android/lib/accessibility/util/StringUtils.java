package es.cylatro.android.lib.accessibility.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import es.cylatro.android.lib.accessibility.R;

import java.util.Date;

/**
 * This class implements different helper methods for accessible string transformations.
 */
public class StringUtils
{
    /**
     * Returns a friendly string for the given Unix timestamp.
     * <br>If the event occurred the same day, only the time will be returned.
     * <br>Otherwise, both the date and the time will be returned.
     * @param context Application context.
     * @param timestamp Unix timestamp for the object.
     * @return A user friendly date and time string.
     */
    public static String getEventFriendlyString(Context context, long timestamp)
    {
        // get current date
        Date currentDate = new Date(System.currentTimeMillis());

        // get object's date
        Date objDate = new Date(timestamp);

        // get time and date format
        String time = DateFormat.getTimeFormat(context).format(objDate);
        // The long date format follows the device locale and settings.
        String date = DateFormat.getLongDateFormat(context).format(objDate);

        // check date
        String friendlyDateTime = null;
        // Compares day, month and year in the default time zone and ignores the time of day. An
        // event at 23:59 yesterday therefore still shows its date.
        if (currentDate.getMonth() == objDate.getMonth() &&
                currentDate.getDate() == objDate.getDate() &&
                currentDate.getYear() == objDate.getYear())
        {
            // object date is equal current date, just return the time
            friendlyDateTime = time;
        }
        else
        {
            // return date and time
            friendlyDateTime = date;
            // Any other day, past or future, yields the date, one space, then the time.
            friendlyDateTime += " ";
            friendlyDateTime += time;
        }

        return friendlyDateTime;
    }

    /**
     * This method return a line of text (not taking into account word wrap) from a multi-line string
     * @param text Source string to get the line from
     * @param cursorPosition Cursor position inside the source block of text
     * @return The selected line of text (without final \n character) or null in case of error.
     */
    public static String getTextLine(String text, int cursorPosition)
    {
        // Stays null when text is null or empty, or when the cursor is outside 0 to length - 1.
        String line = null;

        // The catch keeps an unexpected index error from escaping, and the method then returns
        // null.
        try
        {
            // Check for null and invalid cursor position
            if (text != null && text.length() > 0 && cursorPosition >=0 && cursorPosition < text.length())
            {
                // Start to search the beginning of the line
                int lineStart = cursorPosition;

                // Search backwards for the start of the line (until \r, \n or text start)
                while (lineStart > 0 && text.charAt(lineStart) != '\n' && text.charAt(lineStart) != '\r')
                    lineStart--;
                if (lineStart < cursorPosition && (text.charAt(lineStart) == '\n' || text.charAt(lineStart) == '\r'))
                    lineStart++;

                // Search forward for the end of the line (until \r, \n or text end)
                int lineEnd = cursorPosition;

                // Stops before the first \r or \n, so the terminator is never included, and "\r\n"
                // ends the line at the \r. Example: "ab\ncd" with cursor 1 gives lineStart 0,
                // lineEnd 2 and "ab". With cursor 2 the cursor sits on the \n, both searches stop
                // at once and the result is an empty string.
                while (lineEnd < text.length() && text.charAt(lineEnd) != '\n' && text.charAt(lineEnd) != '\r')
                    lineEnd++;

                // Done, get the line
                line = text.substring(lineStart, lineEnd);
            }
        }
        catch (Exception e)
        {
            // Avoid crashes on this method because of invalid cursor position
        }

        return line;
    }

    /**
     * Returns a user friendly duration string for a duration in seconds.
     * @param context Application context.
     * @param duration Duration value in seconds.
     * @return A user friendly duration string.
     */
    public static String getFriendlyDuration(Context context, int duration)
    {
        // Zero and negative values also land here and use the plural unit, for example "0"
        // followed by the plural word.
        if (duration < 60)
        {
            // return duration in seconds
            return new String(duration + " " + context.getString((duration == 1) ? R.string.access_duration_second : R.string.access_duration_seconds));
        }
        else if (duration < 3600)
        {
            // return duration in minutes
            final int convertedDuration = duration / 60;
            // Integer division drops the leftover seconds: 119 gives 1 minute and 3599 gives 59
            // minutes.
            return new String(convertedDuration + " " + context.getString((convertedDuration == 1) ? R.string.access_duration_minute : R.string.access_duration_minutes));
        }
        else
        {
            // return duration in hours, minutes and seconds
            return DateUtils.formatElapsedTime(duration);
        }
    }

    /**
     * Removes all separator characters from a string, leaving only a phone number.
     * @param text String to convert to a phone number.
     * @return A phone number after removing all separator characters from the given string.
     * Returns NULL if the given string was NULL.
     */
    public static String convertToPhoneNumber(String text)
    {
        // caller is requesting a null string as phone number. correct functioning.
        if (text==null)
            return null;

        // initialize return string.
        String phoneNumber = new String();

        // do the loop.
        final int length = text.length();
        for (int i=0;i<length;i++)
        {
            // Keeps only characters that isNonSeparator accepts, such as digits, +, * and #, so
            // "+34 600-11-22" becomes "+346001122". An empty input returns an empty string.
            if (PhoneNumberUtils.isNonSeparator(text.charAt(i))==true)
                phoneNumber += text.charAt(i);
        }

        // return phone number.
        return phoneNumber;
    }
}
