package elbelor.ams;

import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * Arrow annotation: a line from the start point to the end point with a filled head at the end
 * point. It shows no distance text, so it takes no zoom, spacing or aspect values.
 */
public class AmArrow extends AmLine {
	protected Polygon head = new Polygon();

	public AmArrow() {
		super();
		head.setFill(color);
		head.setStroke(color);
	}

	@Override
	public AmGlobal.AM_SHAPE getShapeType() { return AmGlobal.AM_SHAPE.ARROW; }

	@Override
	public void setColor(Color c) {
		super.setColor(c);
		head.setFill(c);
		head.setStroke(c);
	}

	@Override
	public void setLineWidth(double d) {
		super.setLineWidth(d);
		resetHead();
	}

	@Override
	public void attach(Pane opn, double x1, double y1, double x2, double y2) {
		super.attach(opn, x1, y1, x2, y2);
		opn.getChildren().add(head);
		resetHead();
	}

	@Override
	public void reattach(Pane opn) {
		super.reattach(opn);
		if (opn != null && bAttach && !opn.getChildren().contains(head)) {
			opn.getChildren().add(head);
			resetHead();
		}
	}

	@Override
	public void detach() {
		if (bAttach && opn != null) {
			opn.getChildren().remove(head);
		}
		super.detach();
	}

	@Override
	public void show() {
		super.show();
		head.setVisible(true);
		dimtx.setVisible(false);
	}

	@Override
	public void hide() {
		super.hide();
		head.setVisible(false);
	}

	@Override
	public void updateSelection() {
		super.updateSelection();
		head.setEffect(selected ? AmGlobal.getSelectionEffect() : null);
	}

	/**
	 * Called wherever the line moves (attach, move, resetDest): the head follows the line and the
	 * distance text stays empty and hidden.
	 */
	@Override
	protected void resetDimText() {
		dimtx.setText("");
		dimtx.setVisible(false);
		resetHead();
	}

	/**
	 * A triangle with its tip on the end point, pointing along the line, sized by the line width.
	 */
	protected void resetHead() {
		double sx = line.getStartX(), sy = line.getStartY();
		double ex = line.getEndX(), ey = line.getEndY();
		double len = Math.hypot(ex - sx, ey - sy);
		if (len == 0.0) {
			head.getPoints().clear();
			return;
		}
		double hl = Math.max(10.0, lineWidth * 5.0);	// head length
		double hw = hl * 0.4;							// half of the head's base
		double ux = (ex - sx) / len, uy = (ey - sy) / len;
		double bx = ex - ux * hl, by = ey - uy * hl;
		head.getPoints().setAll(
				ex, ey,
				bx - uy * hw, by + ux * hw,
				bx + uy * hw, by - ux * hw);
	}
}
