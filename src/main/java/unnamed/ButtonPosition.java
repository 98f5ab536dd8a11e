package unnamed;

public final class ButtonPosition {
	public int x, y;
	
	public ButtonPosition(ShapeLayout layout, int x2, int y2) {
		x=x2;y=y2;
	}
}
