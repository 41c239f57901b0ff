/*
 * Gives panels and dialogs a shared contract and look. Implementers supply accept and reject, and
 * get default helpers that style Swing labels, hints, fields, toggles, buttons, sliders,
 * separators and string combos. Most helpers set the shared 13-point Arial font and grey-blue text
 * colour. Checkbox and radio helpers delegate to one private toggle setup.
 */
package gui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextField;

/**
 * A panel or dialog with an accept and a reject action, and the common look of its controls.
 */
public interface AbstractContainer extends Translatable {
	Color TEXT_COLOR = new Color(88, 99, 105);
	Color DIALOG_BACKGROUND = new Color(242, 245, 236);
	Font FONT = new Font("Arial", Font.PLAIN, 13);

	void accept();

	void reject();

	default void initLabel(JLabel label, String text) {
		label.setFont(FONT);
		label.setForeground(TEXT_COLOR);
		label.setText(text);
	}

	default void initHint(JLabel label, String text) {
		// deriveFont returns a new italic 11-point font, so the shared FONT constant stays
		// unchanged.
		label.setFont(FONT.deriveFont(Font.ITALIC, 11f));
		label.setForeground(Color.GRAY);
		label.setText(text);
	}

	default void initTextField(JTextField field, String text) {
		field.setFont(FONT);
		field.setForeground(TEXT_COLOR);
		field.setBorder(BorderFactory.createLineBorder(Color.GRAY));
		field.setText(text);
	}

	/**
	 * Private interface method: the check and radio defaults share it, but implementing classes
	 * can neither call nor override it.
	 */
	private void initToggle(AbstractButton button, String text) {
		button.setFont(FONT);
		button.setForeground(TEXT_COLOR);
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setText(text);
	}

	default void initCheck(JCheckBox check, String text) {
		initToggle(check, text);
	}

	/**
	 * A checkbox on a dialog's background.
	 */
	default void initDialogCheck(JCheckBox check, String text) {
		initToggle(check, text);
		check.setBackground(DIALOG_BACKGROUND);
	}

	default void initRadio(JRadioButton radio, String text) {
		initToggle(radio, text);
	}

	default void initButton(JButton button) {
		button.setFont(FONT);
		button.setForeground(TEXT_COLOR);
		button.setFocusPainted(false);
	}

	default void initSlider(JSlider slider) {
		slider.setOpaque(false);
		slider.setSnapToTicks(true);
	}

	default void initSeparator(JSeparator separator) {
		separator.setForeground(Color.LIGHT_GRAY);
	}

	default void initStringCombo(JComboBox<String> combo, String[] items) {
		combo.setFont(FONT);
		combo.setForeground(TEXT_COLOR);
		combo.setBackground(Color.WHITE);
		// Installing a new DefaultComboBoxModel drops any earlier items; when the array is
		// non-empty, its first item becomes selected.
		combo.setModel(new DefaultComboBoxModel<>(items));
	}
}
