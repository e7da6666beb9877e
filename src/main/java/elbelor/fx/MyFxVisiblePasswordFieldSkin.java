package elbelor.fx;

import javafx.geometry.HPos;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TextFieldSkin;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;

/**
 * PasswordField skin with an eye toggle at the right end. While the toggle is selected the text is
 * shown in plain; otherwise it is masked with bullets as usual.
 */
public class MyFxVisiblePasswordFieldSkin extends TextFieldSkin {
	private static final char BULLET = '\u25CF';
	private static final String EYE = "M0,5 C2,1 5,0 7,0 C9,0 12,1 14,5 C12,9 9,10 7,10 C5,10 2,9 0,5 Z "
									+ "M7,2.5 A2.5,2.5 0 1,0 7,7.5 A2.5,2.5 0 1,0 7,2.5 Z";

	private final ToggleButton btnShow = new ToggleButton();
	private boolean bMask = true;

	/**
	 * @param field the password field to skin
	 * @param bBrightIcon true draws the eye in white, for fields on a dark background (the login
	 *                    screen); false draws it in gray
	 */
	public MyFxVisiblePasswordFieldSkin(PasswordField field, boolean bBrightIcon) {
		super(field);

		SVGPath eye = new SVGPath();
		eye.setContent(EYE);
		eye.setFill(bBrightIcon ? Color.WHITE : Color.GRAY);

		btnShow.setGraphic(eye);
		btnShow.setFocusTraversable(false);
		btnShow.setCursor(Cursor.HAND);
		btnShow.setTooltip(new Tooltip("Show password"));
		btnShow.setStyle("-fx-background-color: transparent; -fx-padding: 0 2 0 2;");
		btnShow.selectedProperty().addListener((ov, o, n) -> {
			bMask = !n;
			eye.setOpacity(n ? 1.0 : 0.6);
			btnShow.getTooltip().setText(n ? "Hide password" : "Show password");
			// Setting the same text again makes the skin ask maskText() for the shown text; the
			// value does not change, so change listeners of the field are not called.
			int caret = field.getCaretPosition();
			field.setText(field.getText());
			field.positionCaret(caret);
		});
		eye.setOpacity(0.6);

		getChildren().add(btnShow);
	}

	@Override
	protected String maskText(String txt) {
		if (!bMask) return txt;
		if (txt == null) return "";
		return String.valueOf(BULLET).repeat(txt.length());
	}

	@Override
	protected void layoutChildren(double x, double y, double w, double h) {
		double bw = snapSizeX(btnShow.prefWidth(h));
		super.layoutChildren(x, y, w - bw, h);
		layoutInArea(btnShow, x + w - bw, y, bw, h, 0, HPos.CENTER, VPos.CENTER);
	}
}
