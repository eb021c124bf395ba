/*
 * Checks that Utils turns minute counts into clock and duration text and back, and that date
 * formatting picks its pattern by language code.
 */
package no.melnebex.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void clockTimesConvertBothWays() {
		// 425 minutes is 7 h 5 min, and both parts are padded to two digits.
		assertEquals("07:05", Utils.getHoursAndMinutesStringClock(425));
		assertEquals("16:00", Utils.getHoursAndMinutesStringClock(960));
		assertEquals(425, Utils.reverseHoursAndMinutesStringClock("07:05"));
		assertEquals(960, Utils.reverseHoursAndMinutesStringClock(Utils.getHoursAndMinutesStringClock(960)));
	}

	@Test
	public void durationsShowHoursAndMinutes() {
		assertEquals("7h 30m", Utils.getHoursAndMinutesString(450));
		assertEquals("0h 45m", Utils.getHoursAndMinutesString(45));
		assertEquals("7.5", Utils.getHoursString(450));
		// Whole hours lose the fraction and 20 minutes rounds to 0.33, so at most two decimals
		// show.
		assertEquals("8", Utils.getHoursString(480));
		assertEquals("0.33", Utils.getHoursString(20));
	}

	@Test
	public void datesFollowTheLanguage() {
		Calendar date = new GregorianCalendar(2024, Calendar.FEBRUARY, 3);
		assertEquals("03.02.2024", Utils.formatDate("no", date.getTime()));
		assertEquals("03.02.2024", Utils.formatDate("sv", date.getTime()));
		// Norwegian and Swedish give dots and English slashes, with the day first in all three.
		assertEquals("03/02/2024", Utils.formatDate("en", date.getTime()));
	}
}
