/*
 * Paints the button background as a vertical gradient with a gray outline, then lets Swing draw
 * the text and icon over it; while pressed, the two colors swap ends.
 */
package ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button filled with a vertical gradient from startColor to endColor, with rounded corners when
 * asked.
 */
public class GradientButton extends JButton {
	private final Color startColor;
	private final Color endColor;
	private final boolean rounded;

	public GradientButton(String text, Icon icon, Color startColor, Color endColor) {
		this(text, icon, startColor, endColor, false);
	}

	public GradientButton(String text, Icon icon, Color startColor, Color endColor, boolean rounded) {
		super(text, icon);
		this.startColor = startColor;
		this.endColor = endColor;
		this.rounded = rounded;
		// Stops the look and feel from filling the background over the gradient painted here.
		setContentAreaFilled(false);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		boolean pressed = getModel().isPressed();
		g2.setPaint(new GradientPaint(0, 0, pressed ? endColor : startColor, 0, getHeight(), pressed ? startColor : endColor));
		int arc = rounded ? 10 : 0;
		// The shape stops one pixel short so the outline stays inside the button; an arc of 0
		// gives square corners.
		g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
		g2.setColor(Color.GRAY);
		g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, arc, arc);
		g2.dispose();
		super.paintComponent(g);
	}
}
