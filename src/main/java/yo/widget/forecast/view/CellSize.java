/*
 * Mutable holder for three int dimensions: width, height and depth. Each has its own getter and
 * setter, and no value is validated or constrained.
 */
package yo.widget.forecast.view;

public final class CellSize {
	private int width;
	private int height;
	private int depth;

	public final int getWidth() {
		return this.width;
	}

	public final int getDepth() {
		return this.depth;
	}

	public final int getHeight() {
		return this.height;
	}

	public final void setWidth(int value) {
		this.width = value;
	}

	public final void setDepth(int value) {
		this.depth = value;
	}

	public final void setHeight(int value) {
		this.height = value;
	}
}
