package unnamed;

/**
 * A labelled, indexed rectangle.
 */
public final class Region {
	public int index;
	public int left;
	public int top;
	private int right;
	private int bottom;
	public String label;

	public Region(String s, int i, int getX, int getY, int getXExtent, int getYExtent) {
		label = s;
		index = i;
		left = getX;
		top = getY;
		right = getX + getXExtent;
		bottom = getY + getYExtent;
	}

	public final int getWidth() {
		return right - left;
	}

	public final int getHeight() {
		return bottom - top;
	}

	public final boolean contains(int x, int y) {
		return left <= x && x <= right && top <= y && y <= bottom;
	}
}
