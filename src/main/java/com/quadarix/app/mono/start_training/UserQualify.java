/*
 * Plain holder for one held qualification: its code, its display label, the holder's user id and
 * names, a date string, and a checked flag that only setChecked can change.
 */
package com.quadarix.app.mono.start_training;

public class UserQualify {

	private String qual, qualLabel, userName, fullName, date;
	private boolean isChecked;
	/**
	 * The holder's user id; both fragments compare it with user ids to find that user's
	 * qualifications.
	 */
	private int id;

	public UserQualify(String qual, String qualLabel, int id, String userName, String fullName, boolean isChecked, String date) {
		this.qual = qual;
		this.qualLabel = qualLabel;
		this.id = id;
		this.userName = userName;
		this.fullName = fullName;
		this.isChecked = isChecked;
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public String getFullName() {
		return fullName;
	}

	public int getId() {
		return id;
	}

	public String getQual() {
		return qual;
	}

	public String getQualLabel() {
		return qualLabel;
	}

	public String getUserName() {
		return userName;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	@Override
	public String toString() {
		// String conversion of this object gives the holder's full name.
		return fullName;
	}
}
