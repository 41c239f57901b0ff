package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A header panel filled with a light-to-grey gradient: top to bottom, or left to right when
 * horizontal; dark to light when reversed; in a darker grey when dark.
 */
public class GradientPanel extends JPanel {
	private final boolean horizontal;
	private final boolean reversed;
	private final boolean dark;

	public GradientPanel(boolean horizontal, boolean reversed, boolean dark) {
		this.horizontal = horizontal;
		this.reversed = reversed;
		this.dark = dark;
	}

	@Override
	protected void paintComponent(Graphics g) {
		Color light = dark ? new Color(202, 202, 202) : new Color(250, 250, 250);
		Color shade = dark ? new Color(160, 160, 160) : new Color(220, 220, 220);
		Color from = reversed ? shade : light;
		Color to = reversed ? light : shade;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setPaint(horizontal ? new GradientPaint(0, 0, from, getWidth(), 0, to)
				: new GradientPaint(0, 0, from, 0, getHeight(), to));
		g2.fillRect(0, 0, getWidth(), getHeight());
		g2.dispose();
	}
}
