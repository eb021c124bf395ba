package no.melnebex.model;

import com.roscopeco.ormdroid.Column;
import com.roscopeco.ormdroid.Entity;

import java.io.Serializable;

import no.melnebex.utils.SharedPreferencesHelper;

/**
 * One timesheet (its header) stored through ormdroid; its rows are the TimesheetItems whose
 * indexOfTimesheet is this id. Dates are epoch milliseconds in string form.
 */
public class Timesheet extends Entity implements Serializable {

	/**
	 * Changing it makes copies serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = 1L;

	@Column(primaryKey = true)
	public int id;

	/**
	 * ormdroid stores the public fields, so renaming one changes the stored column.
	 */
	public String name;
	public String company;
	public String employeeNo;
	public String department;
	public String periodStart;
	public String periodEnd;
	public String date;
	public String signature;
	/** 0 while in progress, 1 once sent. */
	public int sent;
	/** When it was sent, "-1" while not sent. */
	public String sentTimestamp;

	/**
	 * ormdroid creates loaded rows through this no-argument constructor.
	 */
	public Timesheet() {
		super();
	}

	/**
	 * Fills the header from the user's settings (first and last name, company, employee no.,
	 * department) and marks the sheet not sent. The dates are left unset.
	 */
	public void init(SharedPreferencesHelper sph) {
		// With no names set, getValue gives "" for both, so the name becomes a single space.
		this.name = sph.getValue(SharedPreferencesHelper.SETTING1) + " " + sph.getValue(SharedPreferencesHelper.SETTING2);
		this.company = sph.getValue(SharedPreferencesHelper.SETTING3);
		this.employeeNo = sph.getValue(SharedPreferencesHelper.SETTING8);
		this.department = sph.getValue(SharedPreferencesHelper.SETTING9);
		this.sent = 0;
		this.sentTimestamp = "-1";
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmployeeNo() {
		return employeeNo;
	}

	public void setEmployeeNo(String employeeNo) {
		this.employeeNo = employeeNo;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getPeriodStart() {
		return periodStart;
	}

	public void setPeriodStart(String periodStart) {
		this.periodStart = periodStart;
	}

	public String getPeriodEnd() {
		return periodEnd;
	}

	public void setPeriodEnd(String periodEnd) {
		this.periodEnd = periodEnd;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Set together with setSentTimestamp: 0 with "-1" means not sent.
	 */
	public void setSent(int sent) {
		this.sent = sent;
	}

	public String getSentTimestamp() {
		return sentTimestamp;
	}

	public void setSentTimestamp(String sentTimestamp) {
		this.sentTimestamp = sentTimestamp;
	}
}
