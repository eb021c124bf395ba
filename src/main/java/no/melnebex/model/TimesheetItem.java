/*
 * ORMDroid entity for one timesheet entry, also Serializable. The date is stored as epoch
 * milliseconds in string form, start and end as Integers, and worked time as separate hour and
 * minute fields for normal, 50% and 100% overtime. init fills defaults, isCompleted checks the
 * required fields, and the recap methods turn each hour/minute pair into total minutes for
 * Utils.getHoursString. The duration fields are boxed Integers that the no-arg constructor leaves
 * null, so isCompleted and the recap methods throw NullPointerException until init or the setters
 * have filled them.
 */
package no.melnebex.model;

import android.content.Context;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

import no.melnebex.utils.SharedPreferencesHelper;
import no.melnebex.utils.Utils;

public class TimesheetItem extends Entity implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;

	/**
	 * The column name is given explicitly and matches the field name.
	 */
	@Column(name = "indexOfTimesheet")
	public int indexOfTimesheet;

	/**
	 * Epoch milliseconds as a decimal string, set by init; isCompleted requires it to be
	 * non-blank.
	 */
	public String date;
	/**
	 * A Calendar.DAY_OF_WEEK value, from 1 (Sunday) to 7 (Saturday).
	 */
	public Integer dateDayOfWeek;
	/**
	 * Boxed so null can mean unset; isCompleted requires both startingTime and endingTime to be
	 * non-null.
	 */
	public Integer startingTime;
	/**
	 * 0 counts as unset in isCompleted; 2 also requires a customer and a project.
	 */
	public int typeOfWork;
	public String customer;
	public String project;
	public int shouldBeInvoiced;
	public float materialCosts;
	public int driving;
	public String comments;
	public Integer endingTime;
	public Integer normalWorkingHours;
	public Integer normalWorkingMinutes;
	public Integer overtime50WorkingHours;
	public Integer overtime50lWorkingMinutes;
	public Integer overtime100WorkingHours;
	public Integer overtime100WorkingMinutes;
	public String otherDetails;
	public String extra1;
	public String extra2;

	public int hoursSet;

	/**
	 * Leaves every Integer field null; call init before using the completion or recap methods.
	 */
	public TimesheetItem() {
		super();
	}

	/**
	 * Stamps the current time as epoch milliseconds in string form and the day of week, clears the
	 * text fields, zeroes the hour and minute fields, and takes default start and end times from
	 * settings.
	 */
	public void init(int indexOfTimesheet, String language,
			final Context context) {
		// typeOfWork, shouldBeInvoiced, driving, extra1, extra2 and hoursSet are not set here, so
		// typeOfWork stays 0 and isCompleted returns false until it is changed.
		this.indexOfTimesheet = indexOfTimesheet;
		this.date = Long.toString(new Date().getTime());

		Calendar c = Calendar.getInstance();
		c.setTime(new Date());
		this.dateDayOfWeek = c.get(Calendar.DAY_OF_WEEK);

		this.customer = "";
		this.project = "";
		this.materialCosts = 0;
		// The chained assignment boxes 0 into both fields, so they are non-null afterwards.
		this.normalWorkingHours = this.normalWorkingMinutes = 0;
		this.overtime50WorkingHours = this.overtime50lWorkingMinutes = 0;
		this.overtime100WorkingHours = this.overtime100WorkingMinutes = 0;
		this.comments = "";
		this.otherDetails = "";

		SharedPreferencesHelper prefs = new SharedPreferencesHelper(context);

		// Start and end come from stored settings, unlike the durations, which are zeroed.
		this.startingTime = prefs.getInt(SharedPreferencesHelper.SETTING10);
		this.endingTime = prefs.getInt(SharedPreferencesHelper.SETTING11);

	}

	/**
	 * Needs a date, start, end, a non-zero typeOfWork and at least one positive duration field.
	 * Example: typeOfWork 2 with 1 hour logged but a blank customer returns false.
	 */
	public boolean isCompleted() {
		boolean complete = false;
		// The hour and minute fields are unboxed here; init sets them to zero.
		if (date != null && date.trim().length() > 0 && startingTime != null
				&& typeOfWork != 0 && endingTime != null
				&& (normalWorkingHours > 0 || normalWorkingMinutes > 0
						|| overtime50WorkingHours > 0
						|| overtime50lWorkingMinutes > 0
						|| overtime100WorkingHours > 0 || overtime100WorkingMinutes > 0)) {

			complete = true;
		} else
			return false;

		// typeOfWork extra controls
		if (typeOfWork == 2) {
			// Trimming makes a value of only spaces count as missing.
			if (customer == null || customer.trim().length() == 0)
				return false;
			if (project == null || project.trim().length() == 0)
				return false;
		}

		return complete;
	}

	public String getHoursRecap() {

		// init sets these Integer fields to zero, so a fresh item gives 0 / 0 / 0.
		int totalNormalMinutes = normalWorkingMinutes
				+ (normalWorkingHours * 60);

		int totalMinutes50 = overtime50lWorkingMinutes
				+ (overtime50WorkingHours * 60);

		int totalMinutes100 = overtime100WorkingMinutes
				+ (overtime100WorkingHours * 60);

		// Example: normal 1 h 30 min, 50% 0 h 45 min and 100% none give totals of 90, 45 and 0
		// minutes, each formatted and joined with " / ". Minutes over 59 are not carried; 2 h 75
		// min simply adds up to 195.
		return Utils.getHoursString(totalNormalMinutes) + " / "
				+ Utils.getHoursString(totalMinutes50) + " / "
				+ Utils.getHoursString(totalMinutes100);
	}

	/**
	 * Same total as the first part of getHoursRecap.
	 */
	public String getNormalHoursRecap() {
		return Utils.getHoursString(normalWorkingMinutes
				+ (normalWorkingHours * 60));
	}

	public String getOvertime50HoursRecap() {
		return Utils.getHoursString(overtime50lWorkingMinutes
				+ (overtime50WorkingHours * 60));
	}

	public String getOvertime100HoursRecap() {
		return Utils.getHoursString(overtime100WorkingMinutes
				+ (overtime100WorkingHours * 60));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIndexOfTimesheet() {
		return indexOfTimesheet;
	}

	public void setIndexOfTimesheet(int indexOfTimesheet) {
		this.indexOfTimesheet = indexOfTimesheet;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public Integer getDateDayOfWeek() {
		return dateDayOfWeek;
	}

	public void setDateDayOfWeek(Integer day) {
		this.dateDayOfWeek = day;
	}

	public Integer getStartingTime() {
		return startingTime;
	}

	public String getStartingTimeString() {
		return Utils.getHoursAndMinutesStringClock(startingTime);
	}

	public void setStartingTime(Integer startingTime) {
		this.startingTime = startingTime;
	}

	public int getTypeOfWork() {
		return typeOfWork;
	}

	public void setTypeOfWork(int typeOfWork) {
		this.typeOfWork = typeOfWork;
	}

	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public int getShouldBeInvoiced() {
		return shouldBeInvoiced;
	}

	public void setShouldBeInvoiced(int shouldBeInvoiced) {
		this.shouldBeInvoiced = shouldBeInvoiced;
	}

	public float getMaterialCosts() {
		return materialCosts;
	}

	public void setMaterialCosts(float materialCosts) {
		this.materialCosts = materialCosts;
	}

	public int getDriving() {
		return driving;
	}

	public void setDriving(int driving) {
		this.driving = driving;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	public Integer getEndingTime() {
		return endingTime;
	}

	public String getEndingTimeString() {
		return Utils.getHoursAndMinutesStringClock(endingTime);
	}

	public void setEndingTime(Integer endingTime) {
		this.endingTime = endingTime;
	}

	public Integer getNormalWorkingHours() {
		return normalWorkingHours;
	}

	/**
	 * The setters take int, so they can never store null; the getters return Integer and may
	 * return null before init.
	 */
	public void setNormalWorkingHours(int normalWorkingHours) {
		this.normalWorkingHours = normalWorkingHours;
	}

	public Integer getNormalWorkingMinutes() {
		return normalWorkingMinutes;
	}

	public void setNormalWorkingMinutes(int normalWorkingMinutes) {
		this.normalWorkingMinutes = normalWorkingMinutes;
	}

	public Integer getOvertime50WorkingHours() {
		return overtime50WorkingHours;
	}

	public void setOvertime50WorkingHours(int overtime50WorkingHours) {
		this.overtime50WorkingHours = overtime50WorkingHours;
	}

	public Integer getOvertime50lWorkingMinutes() {
		return overtime50lWorkingMinutes;
	}

	public void setOvertime50lWorkingMinutes(int overtime50lWorkingMinutes) {
		this.overtime50lWorkingMinutes = overtime50lWorkingMinutes;
	}

	public Integer getOvertime100WorkingHours() {
		return overtime100WorkingHours;
	}

	public void setOvertime100WorkingHours(int overtime100WorkingHours) {
		this.overtime100WorkingHours = overtime100WorkingHours;
	}

	public Integer getOvertime100WorkingMinutes() {
		return overtime100WorkingMinutes;
	}

	public void setOvertime100WorkingMinutes(int overtime100WorkingMinutes) {
		this.overtime100WorkingMinutes = overtime100WorkingMinutes;
	}

	public String getOtherDetails() {
		return otherDetails;
	}

	public void setOtherDetails(String otherDetails) {
		this.otherDetails = otherDetails;
	}

	public String getExtra1() {
		return extra1;
	}

	public void setExtra1(String extra1) {
		this.extra1 = extra1;
	}

	public String getExtra2() {
		return extra2;
	}

	public void setExtra2(String extra2) {
		this.extra2 = extra2;
	}

	public int getHoursSet() {
		return hoursSet;
	}

	public void setHoursSet(int hoursSet) {
		this.hoursSet = hoursSet;
	}

	@Override
	public String toString() {
		// Returns the id and timesheet index, for example "5 - 2".
		return id + " - " + indexOfTimesheet;
	}
}
