package com.velleto.findthedifferences.utility;

/**
 * One difference of a level: a circle in bitmap pixels, and whether it has been found.
 */
public class DifferencePoint {

	private int id;
	private int posX;
	private int posY;
	/**
	 * The radius is in bitmap pixels, as given in the level file.
	 */
	private int radius;
	private boolean detected;

	public DifferencePoint(int id, int posX, int posY, int radius) {
		this.id = id;
		this.posX = posX;
		this.posY = posY;
		this.radius = radius;
	}

	public int getID() {
		return id;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public boolean isDetected() {
		return detected;
	}

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	/**
	 * True when (x, y) lies inside the circle, its edge included.
	 */
	public boolean isInRadius(int x, int y) {
		// long keeps the squares from overflowing. For example, dx 50000 squared is 2.5 billion,
		// above the int maximum.
		long dx = x - posX;
		long dy = y - posY;
		return dx * dx + dy * dy <= (long) radius * radius;
	}
}
