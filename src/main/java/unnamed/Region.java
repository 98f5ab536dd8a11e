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

	public Region(String s, int i, int x, int y, int width, int height) {
		label = s;
		index = i;
		left = x;
		top = y;
		right = x + width;
		bottom = y + height;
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
