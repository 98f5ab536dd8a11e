package unnamed;

public final class Point {
	public int x, y;
	
	public Point(ShapeLayout layout, int x2, int y2) {
		x=x2;y=y2;
	}
}
