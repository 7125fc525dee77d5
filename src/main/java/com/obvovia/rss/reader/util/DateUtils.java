package com.obvovia.rss.reader.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * DateUtils
 * 
 * Helping functions with dates.
 *
 */
public class DateUtils 
{
    
    /**
     * Returns a text string with the date difference.
     * Will use Today or Yesterday if less than one/two days difference.
     * @param date
     * @return
     */
    public static String getDateDifference(Date date)
    {
        // The difference is measured in whole elapsed 24-hour periods, not calendar days. For
        // example, 36 hours ago gives 1, so the result is "Igår".
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        startCal.setTime(new Date());
        endCal.setTime(date);

        SimpleDateFormat sdfOut = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        
        // Integer division truncates toward zero. A future date gives 0 or a negative number,
        // which also yields "Idag".
        long dayDifference = (startCal.getTimeInMillis() - endCal.getTimeInMillis()) / (1000 * 60 * 60 * 24);

        if (dayDifference < 1)
        {
            return "Idag, " + sdfOut.format(date);
        }
        else if (dayDifference < 2)
        {
            return "Igår, " + sdfOut.format(date);
        }
        else
        {
            return dayDifference + " dagar sedan";
        }
    }
    
}
