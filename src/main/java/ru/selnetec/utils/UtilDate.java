/*
 * Builds Russian-language text for dates and times and does small time calculations, all against
 * the device clock and default time zone. The today/yesterday formatters share one pattern. Each
 * takes yesterday as now minus one calendar day and formats the target, now and yesterday with the
 * same SimpleDateFormat. When the target's text matches, it swaps in a word, then appends the
 * time. Month words come from two fixed 1-based tables used by the journal and standard-date
 * builders. Each call creates its own SimpleDateFormat, so no formatter instance is shared between
 * calls or threads.
 */
package ru.selnetec.utils;

import android.annotation.SuppressLint;

import com.orhanobut.logger.Logger;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class UtilDate {
    public final static String SECONDS = "seconds";
    public final static String MINUTES = "minutes";
    public final static String HOURS = "hours";
    public final static String DAYS = "days";

    @SuppressLint("SimpleDateFormat")
    public static String getCurrentDateTime() {
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return format.format(new Date());
    }

    @SuppressLint("SimpleDateFormat")
    protected static String formatAlertDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        String formattedDate = dateFormat.format(date);
        if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "Сегодня";
        else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "Вчера";
        formattedDate += (new SimpleDateFormat(", HH:mm").format(date));
        return formattedDate;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatBalanceDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        String formattedDate = dateFormat.format(date);
        if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "Сегодня";
        else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "Вчера";
        formattedDate += (new SimpleDateFormat(", HH:mm").format(date));
        return formattedDate;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatBalanceDatev2(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        String formattedDate = dateFormat.format(date);
        if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "сегодня";
        else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "вчера";
        formattedDate = "Баланс на " + formattedDate +" "+  (new SimpleDateFormat("HH:mm").format(date));
        return formattedDate;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatUpdateDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM");
        String formattedDate = dateFormat.format(date);
        if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "сегодня";
        else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "вчера";
        formattedDate = "Обновлено " + formattedDate + " " + (new SimpleDateFormat("HH:mm").format(date));
        return formattedDate;

    }

    @SuppressLint("SimpleDateFormat")
    public static String formatFullDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String formattedDate = dateFormat.format(date);
        if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "сегодня";
        else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "вчера";
        return formattedDate;
    }

    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date, boolean withTime, String separator, boolean replaceTodayYesterday, boolean fullMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        Date currentDate = new Date();
        Date yesterdayDate = calendar.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat(fullMonth ? "dd MMMM" : "dd.MM");
        String formattedDate = dateFormat.format(date);
        if (replaceTodayYesterday) {
            if (formattedDate.equals(dateFormat.format(currentDate))) formattedDate = "Сегодня";
            else if (formattedDate.equals(dateFormat.format(yesterdayDate))) formattedDate = "Вчера";
        }
        if (withTime) {
            if (separator == null) separator = ",";
            formattedDate += separator;
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            formattedDate += timeFormat.format(date);
        }
        return formattedDate;
    }

    /**
     * Always 24-hour, with seconds appended only when showSeconds is true.
     */
    public static String formatTime(Date date, boolean showSeconds) {
        String timeFormat = "HH:mm";
        if (showSeconds) timeFormat += ":ss";
        SimpleDateFormat timeSimpleFormat = new SimpleDateFormat(timeFormat);
        return timeSimpleFormat.format(date);
    }

    /**
     * Возвращает разницу между текущим временем и заданным
     *
     * @param date время в миллисекундах
     * @return разница, в зависимости от ключа, в секундах, минутах, часах, днях
     */
    public static HashMap<String, Long> getDateDiffFromNow(long date) {
        // Each key holds the whole elapsed time in that unit, each truncated from the one before,
        // not a remainder. Example: 90,061,000 ms ago gives 90061 seconds, 1501 minutes, 25 hours
        // and 1 day. A future date gives values at or below zero, since integer division rounds
        // toward zero.
        Calendar calendar = Calendar.getInstance();
        long diffSeconds = (calendar.getTimeInMillis() - date) / 1000;
        long seconds = diffSeconds;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        long days = hours / 24;
        HashMap<String, Long> map = new HashMap<>();
        map.put(SECONDS, seconds);
        map.put(MINUTES, minutes);
        map.put(HOURS, hours);
        map.put(DAYS, days);
        return map;
    }

    public static boolean isExpired(Date date, Integer timeToExpire) {
        return isExpired(date.getTime(), timeToExpire);
    }

    /**
     * @param date         Дата, когда в последний раз совершалось действие
     * @param timeToExpire Таймаут в секундах
     * @return Вернет true, если с момента date прошло больше timeToExpire секунд
     */
    public static boolean isExpired(long date, Integer timeToExpire) {
        // Elapsed milliseconds are cut to whole seconds before the compare, and only a strictly
        // larger count is expired. Example: with timeToExpire 60, 60.9 s elapsed gives 60 and is
        // not expired, while 61 s is. A null timeToExpire throws on unboxing. A future date gives
        // a negative count and so is never expired.
        boolean isExpired = true;
        Date today = new Date();
        long diff = today.getTime() - date;
        int diffSeconds = (int) (diff / 1000);
        if (diffSeconds <= timeToExpire) {
            isExpired = false;
        }
        return isExpired;
    }

    public static String formatJournalDate(String value, String incomingDateFormat) {
        String resultDate = null;
        try {
            // Parses with the caller's pattern in the default locale; any failure, including an
            // unparseable value, is logged and yields null.
            Date date = new SimpleDateFormat(incomingDateFormat).parse(value);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar counts months from 0, hence the +1 before the 1-based name lookup.
            String dateText = getMonthName(calendar.get(Calendar.MONTH) + 1);
            dateText = Character.toUpperCase(dateText.charAt(0)) + dateText.substring(1);
            // Appends a space, a right single quotation mark and the two-digit year after the
            // capitalised nominative month, so month 3 gives "Март" followed by that mark and two
            // digits.
            dateText += (" \u2019" + (new SimpleDateFormat("yy")).format(date));
            resultDate = dateText;
        }
        catch (Exception e) {
            Logger.t("UtilDate").d("Parse date error", e);
        }
        return resultDate;
    }

    public static int daysBetween(Date d1, Date d2) {
        // Whole days come from truncating division, and one more is added when the leftover part
        // of a day exceeds one hour. Example: 2 days 3 hours apart gives 2 + 1 = 3, and 2 days 30
        // minutes gives 2. When d2 is before d1 the leftover is negative, so nothing is added and
        // the result is zero or negative.
        int dayAddition = ((d2.getTime() - d1.getTime()) % (24 * 60 * 60 * 1000)) > 1000 * 60 * 60 ? 1 : 0;
        return dayAddition + (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }

    /**
     * Picks the Russian word for a number of days. Counts from 5 to 20 return "дней" at once;
     * otherwise the last decimal digit decides: 1 gives "день", 2 to 4 give "дня", and 0 or 5 to 9
     * give "дней". Example: 21 gives "день", 23 gives "дня", 25 gives "дней".
     */
    public static String getFormattedDayString(int count) {
        String formatted = "дней";
        if (count >= 5 && count <= 20) {
            return "дней";
        }
        String val = "" + count;
        // Takes the last character of the decimal text, so for a negative count the digit after
        // the minus sign decides.
        int num = Integer.parseInt(val.substring(val.length() - 1));
        if (num == 0) {
            formatted = "дней";
        } else if (num == 1) {
            formatted = "день";
        } else if (num <= 4) {
            formatted = "дня";
        } else {
            formatted = "дней";
        }
        return formatted;
    }

    /**
     * When needTime is true, this defers to the one-argument form. Otherwise the text is the
     * unpadded day, the month word from getMonthNameDative and the year, for example "5 марта"
     * followed by the year.
     */
    public static String getStdStringForDate(Date date, boolean needTime) {
        if (needTime) {
            return getStdStringForDate(date);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        int day = c.get(Calendar.DAY_OF_MONTH);
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        String monthS = getMonthNameDative(month + 1);
        return String.format("%1$s %2$s %3$s", String.valueOf(day), monthS, year);
    }

    public static String getStdStringForDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int day = c.get(Calendar.DATE);
        int month = c.get(Calendar.MONTH);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        // Hour and minute are padded to two digits by hand, so 9:05 shows as "09:05"; the day is
        // not padded.
        String hourStr = hour < 10 ? "0" + hour : "" + hour;
        int year = c.get(Calendar.YEAR);
        int minute = c.get(Calendar.MINUTE);
        String minStr = minute < 10 ? "0" + minute : "" + minute;
        String monthS = getMonthNameDative(month + 1);
        return String.format("%1$s %2$s %3$s, %4$s:%5$s", String.valueOf(day), monthS, year,
                hourStr, minStr);
    }

    /**
     * Takes a 1-based month, so callers add 1 to Calendar.MONTH; any value outside 1 to 12 returns
     * null.
     */
    public static String getMonthNameDative(int month) {
        switch (month) {
            case 1:
                return "января";
            case 2:
                return "февраля";
            case 3:
                return "марта";
            case 4:
                return "апреля";
            case 5:
                return "мая";
            case 6:
                return "июня";
            case 7:
                return "июля";
            case 8:
                return "августа";
            case 9:
                return "сентября";
            case 10:
                return "октября";
            case 11:
                return "ноября";
            case 12:
                return "декабря";
            default:
                return null;
        }
    }

    /**
     * Nominative names, with the same 1-based numbering and null outside 1 to 12.
     */
    public static String getMonthName(int month) {
        switch (month) {
            case 1:
                return "январь";
            case 2:
                return "февраль";
            case 3:
                return "март";
            case 4:
                return "апрель";
            case 5:
                return "май";
            case 6:
                return "июнь";
            case 7:
                return "июль";
            case 8:
                return "август";
            case 9:
                return "сентябрь";
            case 10:
                return "октябрь";
            case 11:
                return "ноябрь";
            case 12:
                return "декабрь";
            default:
                return null;
        }
    }

    public static Long getCurrentDateTimeInLong() {
        // Whole seconds since the epoch, with the milliseconds truncated.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * A negative precision rounds to the left of the decimal point, so 1234.5 at -2 gives 1200.0.
     */
    public static double getValueWithPrecision(double value, int precision){
        // precision counts decimal places, with half-up rounding: 1234.5678 at 3 gives 1234.568.
        return BigDecimal.valueOf(value).setScale(precision, RoundingMode.HALF_UP).doubleValue();
    }
}
