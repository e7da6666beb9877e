package elbelor.fx;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * An AnchorPane whose content is drawn by a callback. On every size change and on redraw() the
 * children are cleared and the callback draws them anew for the current size.
 */
public class MyFxAnchorPane extends AnchorPane {
	public interface IAnchorPaneReact {
		void onDraw(List<Node> listNode, double cw, double ch);
	}

	private IAnchorPaneReact react = null;

	public MyFxAnchorPane() {
		widthProperty().addListener((observable, oldValue, newValue) -> redraw());
		heightProperty().addListener((observable, oldValue, newValue) -> redraw());
	}

	/**
	 * Sets the callback that draws the content; null stops drawing.
	 */
	public void react(IAnchorPaneReact react) {
		this.react = react;
	}

	/**
	 * The size drawn for is the preferred size when one is set, since callers set it just before
	 * redrawing and the layout pass follows later; otherwise the current size.
	 */
	public void redraw() {
		getChildren().clear();
		if (react == null) return;
		double cw = (getPrefWidth() > 0) ? getPrefWidth() : getWidth();
		double ch = (getPrefHeight() > 0) ? getPrefHeight() : getHeight();
		react.onDraw(getChildren(), cw, ch);
	}
}
