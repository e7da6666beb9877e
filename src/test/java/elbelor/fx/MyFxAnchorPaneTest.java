package elbelor.fx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.shape.Rectangle;

import org.junit.jupiter.api.Test;

class MyFxAnchorPaneTest {

	@Test
	void resizeAndRedrawCallReactWithFreshChildren() {
		MyFxAnchorPane pn = new MyFxAnchorPane();
		List<double[]> calls = new ArrayList<>();
		pn.react((listNode, cw, ch) -> {
			calls.add(new double[] { cw, ch });
			listNode.add(new Rectangle(cw, ch));
		});

		pn.resize(120, 80);
		assertFalse(calls.isEmpty());
		assertArrayEquals(new double[] { 120, 80 }, calls.getLast());

		calls.clear();
		pn.setPrefWidth(300);
		pn.setPrefHeight(200);
		pn.redraw();
		// the size asked for is drawn before the layout pass applies it
		assertEquals(1, calls.size());
		assertArrayEquals(new double[] { 300, 200 }, calls.getFirst());
		// earlier drawing is cleared, only the new one remains
		assertEquals(1, pn.getChildren().size());
		assertEquals(300, ((Rectangle) pn.getChildren().getFirst()).getWidth());
	}
}
