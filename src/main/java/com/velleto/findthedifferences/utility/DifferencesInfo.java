package com.velleto.findthedifferences.utility;

import java.util.ArrayList;

/**
 * One level: its two photos, its differences, and the player's state and best result for it.
 */
public class DifferencesInfo {

	/**
	 * This is the number attribute from the level file. Results and locks are stored under nLevel
	 * minus 1.
	 */
	public int nLevel;
	private String imageLocation1;
	private String imageLocation2;
	private ArrayList<DifferencePoint> points = new ArrayList<DifferencePoint>();
	private boolean unlocked;
	private boolean completed;
	/**
	 * The best stored time is meaningful only when completed is true.
	 */
	private int duration; // seconds
	private String datePlayed;
	private int errors;

	public String getImageLocation1() {
		return imageLocation1;
	}

	public void setImageLocation1(String imageLocation1) {
		this.imageLocation1 = imageLocation1;
	}

	public String getImageLocation2() {
		return imageLocation2;
	}

	public void setImageLocation2(String imageLocation2) {
		this.imageLocation2 = imageLocation2;
	}

	public void addPoint(DifferencePoint point) {
		points.add(point);
	}

	public int getPointsCount() {
		return points.size();
	}

	/**
	 * The difference with this id, or null.
	 */
	public DifferencePoint getPoint(int id) {
		// Ids are matched by value, so they need not follow the list order.
		for (DifferencePoint point : points) {
			if (point.getID() == id)
				return point;
		}
		return null;
	}

	/**
	 * The first difference not yet detected whose circle holds (x, y), or null. With
	 * markDetected it is marked detected, so a found difference never scores twice.
	 */
	public DifferencePoint isPointInRadius(int x, int y, boolean markDetected) {
		// When circles overlap, the first one in file order wins. Detected points are skipped, so
		// a second touch on the overlap reaches the next one.
		for (DifferencePoint point : points) {
			if (!point.isDetected() && point.isInRadius(x, y)) {
				// Without markDetected, repeated calls return the same point.
				if (markDetected)
					point.setDetected(true);
				return point;
			}
		}
		return null;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getDatePlayed() {
		return datePlayed;
	}

	public void setDatePlayed(String datePlayed) {
		this.datePlayed = datePlayed;
	}

	public int getErrors() {
		return errors;
	}

	public void setErrors(int errors) {
		this.errors = errors;
	}
}
