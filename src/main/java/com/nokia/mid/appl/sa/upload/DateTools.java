package com.nokia.mid.appl.sa.upload;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import unnamed.Log;

public final class DateTools
{

    /**
     * Formats date to text
     *
     * @param date long
     * @return Text
     */
    public static String formatDate(long date)
    {
        if (date == -1L) {
            return "-";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(date));

        return fillTemplate(new String[]
         {
             "YYYY", Integer.toString(cal.get(Calendar.YEAR)),
             "MM", Integer.toString(cal.get(Calendar.MONTH) + 1),
             "DD", Integer.toString(cal.get(Calendar.DATE)),
         }, Messages.getString(90));
    }

    /**
     * Formats date and time to text
     *
     * @param dateAndTime long
     * @return Text
     */
    public static String formatDateTime(long dateAndTime)
    {
        if (dateAndTime == -1L) {
            return "-";
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(dateAndTime));

        return fillTemplate(new String[]
         {
             "YYYY", Integer.toString(cal.get(Calendar.YEAR)),
             "MM", Integer.toString(cal.get(Calendar.MONTH) + 1),
             "DD", Integer.toString(cal.get(Calendar.DATE)),
             "hh", padNumber(cal.get(Calendar.HOUR), 2),
             "HH", padNumber(cal.get(Calendar.HOUR_OF_DAY), 2),
             "mm", padNumber(cal.get(Calendar.MINUTE), 2),
         }, Messages.getString(18));
    }

    /**
     * Parses time attribute in W3C datetime format.
     * It is always in GMT time.
     *
     * @param text W3C datetime text
     * @return timestamp in GMT time
     */
    public static final long parseW3CDateTime(String text)
    {
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeZone(TimeZone.getTimeZone("GMT"));
            cal.set(Calendar.YEAR, Integer.parseInt(text.substring(0, 4)));
            cal.set(Calendar.MONTH, Integer.parseInt(text.substring(5, 7)) - 1);
            cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(text.substring(8, 10)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(text.substring(11, 13)));
            cal.set(Calendar.MINUTE, Integer.parseInt(text.substring(14, 16)));
            cal.set(Calendar.SECOND, Integer.parseInt(text.substring(17, 19)));
            return cal.getTime().getTime();
        }
        catch (NumberFormatException e)
        {
            Log.error("[DateTools.parseDateAndTimeInW3CDTF] " + e);
            throw new IllegalArgumentException();
        }
    }

    /**
     * Replaces given keywords with given values from given template.
     *
     * @param set set of keywords and values e.g {"<username>","user", "<password>","pass"}
     * @param template
     * @return composed template
     */
    public static String fillTemplate(String[] set, String template)
    {
        int offset = 0;
        for (int i = 0; i < set.length; i += 2)
        {
            if (set[i].length() < set[i + 1].length()) {
                offset += set[i + 1].length() - set[i].length();
            }
        }

        StringBuffer sb = new StringBuffer(template.length() + offset);

        int index = 0, end = 0;
        for (int i = 0; i < set.length; i += 2)
        {
            index = template.indexOf(set[i]);
            if (index != -1)
            {
                end = index + set[i].length();
                sb.delete(0, sb.length());
                sb.append(template.substring(0, index));
                sb.append(set[i + 1]);
                sb.append(template.substring(end, template.length()));
                template = sb.toString();
            }
        }
        return template;
    }

    /**
     * Zero pads number to fixed length.
     *
     * @param number to be padded
     * @param length length after padding
     * @return String padded number
     */
    private static String padNumber(int number, int length)
    {
        StringBuffer sb = new StringBuffer(2);
        sb.append(number);
        while (sb.length() < 2)
        {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
