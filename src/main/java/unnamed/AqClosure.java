package unnamed;

public final class AqClosure {
	public int x, y;
	
	public AqClosure(ShapeLayout layout, int x2, int y2) {
		x=x2;y=y2;
	}
}
