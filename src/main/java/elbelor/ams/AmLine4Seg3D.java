/*
 * A line variant with its own color whose editable flag sets the first look (solid, width 2, or
 * broken, width 1) and, when false, blocks moving and selecting. Its label shows text supplied
 * through setMeasureText instead of the computed length, placed near the end with the larger x.
 */
package elbelor.ams;

import javafx.scene.paint.Color;

public class AmLine4Seg3D extends AmLine {
	public enum L4S3D_STYLE { NORMAL, LONGEST, SHORTEST };

	protected boolean editable = true;
	protected boolean measureVisible = false;
	/**
	 * This shadows AmLine.color. The constructor passes it to setColor so the inherited field, the
	 * line and the handles take it too.
	 */
	protected Color color = AmGlobal.getInstance().getAmColor4Seg3D();
	protected L4S3D_STYLE style = L4S3D_STYLE.NORMAL; // hold measurement status

	// Constructor
	public AmLine4Seg3D(boolean editable) {
		super();

		setEditable(editable);
		if (this.isEditable()) {
			setColor(this.color);
			setLineStyle(AmGlobal.AM_LINE_STYLE.SOLID);
			setLineWidth(2.0);
		} else {
			setColor(this.color);
			setLineStyle(AmGlobal.AM_LINE_STYLE.BROKEN1);
			setLineWidth(1.0);
		}
	}

	public void setMeasureText(String val, L4S3D_STYLE style) {
		// The label is shown only for editable lines with non-blank text; resetDimText applies the
		// flag.
		measureVisible = editable && (val != null) && !val.isBlank();
		dimtx.setText(val == null ? "" : val);
		this.style = style;
	}

	public boolean isEditable() { return editable; }
	public void setEditable(boolean editable) { this.editable = editable; }

	@Override
	public void move(double x, double y) {
		if (!isEditable()) return;
		super.move(x, y);
	}


	@Override
	public void select() {
		if (!isEditable()) {
			// A non-editable line clears its own selection instead of being selected.
			deselect();
			return;
		}
		super.select();
	}

	@Override
	public boolean select(double x, double y) {
		if (!isEditable()) {
			deselect();
			return false;
		}
		return super.select(x, y);
	}

	@Override
	protected void resetDimText() {
		final double OFFSET_X = 10.0, OFFSET_Y = 20.0;

		// #NOTE: add origin point is MANDATORY !!
		double x1 = line.getStartX(), y1 = line.getStartY();
		double x2 = line.getEndX(), y2 = line.getEndY();

		// The anchor is the end with the larger x, or the lower screen point (larger y) when x is
		// equal. Example: (10,50) to (30,20) anchors at (30,20), so the label is at (40,40).
		double ox = x1, oy = y1;
		if (x1 < x2) {
			ox = x2; oy = y2;
		} else if (x1 == x2) {
			ox = x1; oy = Math.max(y1, y2);
		}
		dimtx.setLayoutX(ox + OFFSET_X);
		dimtx.setLayoutY(oy + OFFSET_Y);
		dimtx.setVisible(measureVisible);
	}
}
