/*
 * Holds one scheduled command and works out when it next falls due, in epoch seconds. The
 * constructor stores the settings and calls computeNextTime with the current second. Each later
 * call passes the current tick and moves nextTime forward from it. A repeatSeconds above one gives
 * a plain interval. Otherwise the calendar fields choose the period: a minute of -1 runs each
 * minute, hour 0 each hour, no day each day, a day of week each week, no month each month, and
 * anything else a yearly date.
 */
package com.telvavex.mv.kernel;

import java.util.Calendar;
import java.util.Date;

public final class Schedule {
	String title;
	String group;
	long repeatSeconds;
	int month;
	int dayOfMonth;
	int dayOfWeek;
	int hour;
	int minute;
	long startTime;
	String command;
	long nextTime;
	long timeout;

	/**
	 * True until computeNextTime has run once; that run lines up with the calendar, and later runs
	 * step one period forward.
	 */
	private boolean firstRun;

	Schedule
		(
		String title,
		String group,
		long repeatSeconds,
		int month, int dayOfMonth, int dayOfWeek,
		int hour, int minute,
		long startTime,
		String command,
		long timeout
		)
	{
		this.title = title;
		this.group = group;
		this.repeatSeconds = repeatSeconds;
		this.month = month;
		this.dayOfMonth = dayOfMonth;
		this.dayOfWeek = dayOfWeek;
		this.hour = hour;
		this.minute = minute;
		this.startTime = startTime;
		this.firstRun = true;
		this.timeout = timeout;

		// A fixed date and time ignores repeat seconds and day of week.
		if (month != 0 && dayOfMonth != 0 && hour != 0 && minute != -1)
			this.repeatSeconds = this.dayOfWeek = 0;

		this.command = command;
		computeNextTime((System.currentTimeMillis() / 1000));
	}

	final void computeNextTime(long tick) {
		nextTime = tick;
		// A future startTime delays the base; tick 1000 with startTime 5000 gives 5000.
		if (startTime != 0 && startTime > nextTime)
			nextTime = startTime;

		// Interval mode: with repeatSeconds 300 and tick 1000 the first run gives 1000 and later
		// runs 1300; 0 or 1 falls through to the calendar rules.
		if (repeatSeconds > 1) {
			if (!firstRun)
				nextTime += repeatSeconds;
			else
				firstRun = false;

			return;
		}
		else {
			Calendar cal, now;

			now = Calendar.getInstance();
			now.setTime(new Date(nextTime * 1000));
			// now keeps the base instant for reading fields, while cal is changed one field at a
			// time.
			cal = (Calendar)now.clone();

			if (minute == -1) {
				if (!firstRun) {
					nextTime += 60;
					return;
				}
				else {
					// Handle minute
					cal.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
					nextTime = cal.getTime().getTime() / 1000;
					if (nextTime < tick) {
						nextTime += 60;
					}
					firstRun = false;
					return;
				}
			}

			cal.set(Calendar.MINUTE, minute);

			if (hour == 0) {
				if (!firstRun) {
					nextTime += 3600;
					return;
				}
				else {
					// Handle hour
					cal.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
					nextTime = cal.getTime().getTime() / 1000;
					if (nextTime < tick) {
						nextTime += 3600;
					}
					firstRun = false;
					return;
				}
			}

			// hour holds the hour of day plus one so that 0 can mean hourly; hour 9 sets 08:mm.
			cal.set(Calendar.HOUR_OF_DAY, hour - 1);

			if (dayOfMonth == 0 && dayOfWeek == 0) {
				if (!firstRun) {
					nextTime += 86400;
					return;
				}
				else {
					// Handle day
					cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));
					nextTime = cal.getTime().getTime() / 1000;
					if (nextTime < tick) {
						nextTime += 86400;
					}
					firstRun = false;
					return;
				}
			}

			// Set the requested day of month.

			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			if (dayOfWeek != 0) {
				if (!firstRun) {
					// 604800 is seven days of 86400 seconds.
					nextTime += 604800;
					return;
				}
				else {
					// Handle week
					cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);
					nextTime = cal.getTime().getTime() / 1000;
					if (nextTime < tick) {
						nextTime += 604800;
					}
					firstRun = false;
					return;
				}
			}
			// No month given: repeat monthly.
			else if (month == 0) {
				if (!firstRun) {
					int tmpMonth;

					// Later runs take the month after the base month, wrapping December (index 11)
					// to January of the next year.
					tmpMonth = now.get(Calendar.MONTH);
					tmpMonth = tmpMonth + 1;
					if (tmpMonth > 11) {
						cal.set(Calendar.MONTH, 0);
						cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
					}
					else {
						cal.set(Calendar.MONTH, tmpMonth);
					}

					nextTime = cal.getTime().getTime() / 1000;
					return;
				}
				else {
					// Handle month
					cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
					nextTime = cal.getTime().getTime() / 1000;
					if (nextTime < tick) {
						int tmpMonth;

						tmpMonth = cal.get(Calendar.MONTH);
						tmpMonth = tmpMonth + 1;
						if (tmpMonth > 11) {
							cal.set(Calendar.MONTH, 0);
							cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
						}
						else {
							cal.set(Calendar.MONTH, tmpMonth);
						}
						nextTime = cal.getTime().getTime() / 1000;
					}
					firstRun = false;
					return;
				}
			}
			// Month given: move to next year if that month has already passed.
			else {
				// month is 1-based; month 3 with a June base gives index 2, which is before 5, so
				// the date lands in March of next year.
				cal.set(Calendar.MONTH, month - 1);
				int tmp = cal.get(Calendar.MONTH);
				// A month earlier in the year moves to next year; the same month keeps this
				// year unless the date has passed.
				if (tmp < now.get(Calendar.MONTH)) {
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
				}

				nextTime = cal.getTime().getTime() / 1000;
				// On later runs an equal time also counts as passed, so a run at exactly the due
				// second moves a full year ahead.
				if (nextTime < tick || (!firstRun && nextTime <= tick)) {
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR) + 1);
					nextTime = cal.getTime().getTime() / 1000;
				}

				firstRun = false;
				return;
			}
		}
	}

}
