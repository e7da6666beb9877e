package elbelor.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.SplitMenuButton;

/**
 * A SplitMenuButton whose main part toggles a selected state, like a ToggleButton. The state is
 * shown through the ":selected" CSS pseudo class; the arrow part opens the menu as usual.
 */
public class MyFxToggleSplitMenuButton extends SplitMenuButton {
	private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

	private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected", false) {
		@Override
		protected void invalidated() {
			pseudoClassStateChanged(SELECTED, get());
		}
	};

	public MyFxToggleSplitMenuButton() {
		super();
		// fire() runs on a click of the main part only, so the menu arrow does not toggle.
		addEventHandler(javafx.event.ActionEvent.ACTION, e -> setSelected(!isSelected()));
	}

	public BooleanProperty selectedProperty() { return selected; }
	public boolean isSelected() { return selected.get(); }
	public void setSelected(boolean b) { selected.set(b); }
}
