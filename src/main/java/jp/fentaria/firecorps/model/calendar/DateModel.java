/*
 * Holds a date and time as plain int fields, with a full year and 1-based month, and converts to
 * and from java.util.Date through Date's local-time getters and constructor. create reads a Date
 * into fields and toDate builds one back, and nextDay, createTodayStart and createTodayLast
 * combine them and then overwrite hour and minute. valid checks each field's range on its own, so
 * it never compares the day against the month's real length and never checks the year.
 */
package jp.fentaria.firecorps.model.calendar;

import java.util.Date;

import jp.fentaria.firecorps.model.Model;

public class DateModel extends Model {
    public int year = 0;
    public int month = 0;
    public int day = 0;
    public int hour;
    public int minute;

    public DateModel() {
    }

    public DateModel(final DateModel model) {
        this.year = model.year;
        this.month = model.month;
        this.day = model.day;
        this.hour = model.hour;
        this.minute = model.minute;
    }

    @Override
    public boolean valid() {

        if (month < 1 || month > 12) return false;
        // The day is only bounded by 31, so month 2, day 31 passes; toDate then hands it to the
        // Date constructor, which accepts out-of-range values and rolls them into the next month.
        if (day < 1 || day > 31) return false;
        if (hour < 0 || hour > 23) return false;
        if (minute < 0 || minute > 59) return false;

        return true;
    }

    public static DateModel create(final Date date) {
        DateModel model = new DateModel();
        // getYear counts from 1900 and getMonth from 0, so a raw year 120 and month 0 are stored
        // as year 2020 and month 1.
        model.year = date.getYear() + 1900;
        model.month = date.getMonth() + 1;
        model.day = date.getDate();
        model.hour = date.getHours();
        model.minute = date.getMinutes();
        return model;
    }

    public static DateModel nextDay(final DateModel origin) {
        Date next = toDate(origin);
        // Adds 86,400,000 ms, which is 24 hours, to the local-time instant and reads the result
        // back as fields. Zeroing hour and minute afterwards makes the result the start of the
        // following day.
        DateModel nextModel = create(new Date(next.getTime() + 86400000));
        nextModel.hour = 0;
        nextModel.minute = 0;
        return nextModel;
    }

    public static DateModel createTodayStart() {
        DateModel model = create(new Date());
        model.minute = 0;
        model.hour = 0;
        return model;
    }

    public static DateModel createTodayLast() {
        DateModel model = create(new Date());
        model.hour = 23;
        model.minute = 59;
        return model;
    }

    public static Date toDate(final DateModel model) {
        return new Date(model.year - 1900, model.month - 1, model.day, model.hour, model.minute);
    }

    public static String format(final DateModel date) {
        // Year, month and day run together with no separator, and only the year is unpadded; month
        // 3, day 5, 9:07 renders as the year followed by "0305 09:07".
        return String.format("%d%02d%02d %02d:%02d", date.year, date.month, date.day, date.hour, date.minute);
    }
}
