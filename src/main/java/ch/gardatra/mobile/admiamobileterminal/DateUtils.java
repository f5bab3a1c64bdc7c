package ch.gardatra.mobile.admiamobileterminal;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    // Liefert true, wenn das Datum auf den heutigen Kalendertag fällt
    public static boolean isToday(Date date) {
        Calendar calDate = Calendar.getInstance();
        calDate.setTime(date);
        Calendar calToday = Calendar.getInstance();
        return calDate.get(Calendar.YEAR) == calToday.get(Calendar.YEAR)
                && calDate.get(Calendar.DAY_OF_YEAR) == calToday.get(Calendar.DAY_OF_YEAR);
    }
}
