package utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.text.JTextComponent;

/**
 * Drops typed characters that do not match the allowed pattern, or that would make the text
 * longer than maxLength (-1: no limit; null pattern: any character).
 */
public class ValidationAdapter extends KeyAdapter {
	private final JTextComponent field;
	private final int maxLength;
	private final Pattern allowed;

	public ValidationAdapter(JTextComponent field, int maxLength, String allowed) {
		this.field = field;
		this.maxLength = maxLength;
		this.allowed = allowed == null ? null : Pattern.compile(allowed);
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		if (Character.isISOControl(c) || c == KeyEvent.CHAR_UNDEFINED) {
			return;
		}
		int selected = field.getSelectionEnd() - field.getSelectionStart();
		if ((allowed != null && !allowed.matcher(String.valueOf(c)).matches())
				|| (maxLength >= 0 && field.getText().length() - selected >= maxLength)) {
			e.consume();
		}
	}
}
