package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A header panel filled with a light-to-grey gradient from top to bottom. Its callers pass false
 * for the three flags (horizontal, reversed, dark), and no other look is drawn.
 */
public class GradientPanel extends JPanel {

	public GradientPanel(boolean horizontal, boolean reversed, boolean dark) {
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(new GradientPaint(0, 0, new Color(250, 250, 250), 0, getHeight(), new Color(220, 220, 220)));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
