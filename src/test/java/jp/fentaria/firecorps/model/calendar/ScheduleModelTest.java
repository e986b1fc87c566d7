/*
 * Checks ScheduleModel validation for new and received schedules, DateModel.nextDay across month
 * and year ends, and ScheduleDatabase.isFinished for timed, all-day and undated schedules. It runs
 * as plain JUnit with no Robolectric runner. date sets fields without checking them, so invalid
 * dates such as month 13 reach validCreate.
 */
package jp.fentaria.firecorps.model.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;

import jp.fentaria.firecorps.db.ScheduleDatabase;
import jp.fentaria.firecorps.model.user.UserDetailModel;

public class ScheduleModelTest {

    private static DateModel date(int year, int month, int day, int hour, int minute) {
        DateModel d = new DateModel();
        d.year = year;
        d.month = month;
        d.day = day;
        d.hour = hour;
        d.minute = minute;
        return d;
    }

    private static ScheduleModel schedule(String title, DateModel start, DateModel end) {
        ScheduleModel m = new ScheduleModel();
        m.title = title;
        m.startDate = start;
        m.endDate = end;
        return m;
    }

    @Test
    public void aNewScheduleNeedsATitleAndAnEndNotBeforeItsStart() {
        // Equal start and end pass. An empty title, an end one minute before the start, month 13
        // and a bare model all fail.
        assertTrue(schedule("点検", date(2031, 4, 12, 9, 0), date(2031, 4, 12, 9, 0)).validCreate());
        assertFalse(schedule("", date(2031, 4, 12, 9, 0), date(2031, 4, 12, 10, 0)).validCreate());
        assertFalse(schedule("点検", date(2031, 4, 12, 9, 0), date(2031, 4, 12, 8, 59)).validCreate());
        assertFalse(schedule("点検", date(2031, 13, 1, 9, 0), date(2031, 13, 1, 10, 0)).validCreate());
        assertFalse(new ScheduleModel().validCreate());
    }

    @Test
    public void aReceivedScheduleNeedsAnIdAnAuthorAndATitleOfThirtyAtMost() {
        // The title has exactly 30 characters and passes; appending one makes 31, which fails.
        ScheduleModel m = schedule("123456789012345678901234567890", date(2031, 4, 12, 9, 0), date(2031, 4, 12, 10, 0));
        m.uniqueId = "sch1";
        m.author = new UserDetailModel();
        m.author.userId = "hanako";
        m.author.name = "花子";
        assertTrue(m.valid());

        m.title += "1";
        assertFalse(m.valid());
        m.title = "点検";
        m.author.name = "";
        assertFalse(m.valid());
        m.author.name = "花子";
        m.uniqueId = null;
        assertFalse(m.valid());
    }

    @Test
    public void theNextDayStartsAtMidnightAcrossMonthAndYearEnds() {
        // 2030-12-31 18:45 rolls to 2031-01-01 00:00, and 2031-02-28 23:59 to 2031-03-01 because
        // 2031 is not a leap year; format prints yyyyMMdd HH:mm.
        DateModel next = DateModel.nextDay(date(2030, 12, 31, 18, 45));
        assertEquals("20310101 00:00", DateModel.format(next));
        assertEquals("20310301 00:00", DateModel.format(DateModel.nextDay(date(2031, 2, 28, 23, 59))));
    }

    @Test
    public void aScheduleIsFinishedAfterItsEndAnAllDayOneAfterItsLastDayAndNoneWithoutADay() {
        // 86,400,000 ms is one day, so this is now minus a day.
        DateModel yesterday = DateModel.create(new Date(System.currentTimeMillis() - 86400000L));
        DateModel today = DateModel.createTodayStart();
        assertTrue(ScheduleDatabase.isFinished(schedule("済", yesterday, yesterday)));
        ScheduleModel allDayToday = schedule("今日", today, today);
        allDayToday.allDay = true;
        assertFalse(ScheduleDatabase.isFinished(allDayToday));
        // A timed schedule that starts and ends at today's start has already ended, while the same
        // dates marked all-day last through today.
        assertTrue("a timed one ends at its end time", ScheduleDatabase.isFinished(schedule("今朝", today, today)));

        ScheduleModel noDay = schedule("未定", yesterday, yesterday);
        // notDay keeps even yesterday's schedule unfinished.
        noDay.notDay = true;
        assertFalse(ScheduleDatabase.isFinished(noDay));
    }
}
