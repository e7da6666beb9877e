package elbelor.util.core;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class VideoUtilTest {

	@Test
	void centeredStringBreaksLines() {
		BufferedImage bi = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(Color.white);
		VideoUtil.drawCenteredString(g, "Use the menu\nto open", new Rectangle(0, 100, 300, 200), new Font(Font.SANS_SERIF, Font.PLAIN, 24));
		g.dispose();

		// rows with ink form two bands (one per line), all inside the rectangle
		int bands = 0, first = -1, last = -1;
		boolean prev = false;
		for (int y = 0; y < 300; y++) {
			boolean ink = false;
			for (int x = 0; x < 300 && !ink; x++) ink = (bi.getRGB(x, y) & 0xffffff) != 0;
			if (ink && !prev) bands++;
			if (ink) { if (first < 0) first = y; last = y; }
			prev = ink;
		}
		assertEquals(2, bands);
		assertTrue(first >= 100 && last < 300);
		// vertically centred in the rectangle
		assertEquals(200, (first + last) / 2.0, 12);
	}
}
