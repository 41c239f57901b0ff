/*
 * Combo-box renderer that uses a ListSelectionModel as the set of enabled indices: an index not
 * selected in the model is drawn light grey and can show a tooltip from the given function.
 * Enabled rows get a fixed dark colour. All rows get a white background, Arial 12 and a left
 * padding. isEnabledComponent answers from the same model, so the drawing and any check on it
 * always agree.
 */
package ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.function.Function;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.plaf.basic.BasicComboBoxRenderer;

@SuppressWarnings("rawtypes")
public class EnabledJComboBoxRenderer extends BasicComboBoxRenderer {

	static final long serialVersionUID = -984932432414L;
	private final ListSelectionModel enabledItems;
	private final Function<Integer, String> tooltip;
	private final Color disabledColor = Color.lightGray;

	public EnabledJComboBoxRenderer(ListSelectionModel enabled, Function<Integer, String> tooltip) {
		enabledItems = enabled;
		this.tooltip = tooltip;
	}

	@Override
	@SuppressWarnings({"unchecked"})
	public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus) {

		// The base renderer reuses one label, so colour, font, border and tooltip are set again on
		// every call.
		JLabel c = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Cleared first, so an enabled row does not keep a tooltip left by a disabled one.
		c.setToolTipText(null);
		if (!enabledItems.isSelectedIndex(index)) {
			c.setForeground(disabledColor);
			// Index -1 is the closed box's own cell; the tooltip function is called only for real
			// list rows.
			if (tooltip != null && index >= 0) {
				c.setToolTipText(tooltip.apply(index));
			}
		}
		else
			c.setForeground(new Color(88, 99, 105));
		// Set for every row, so selected rows get no highlight background.
		c.setBackground(Color.WHITE);
		c.setFont(new Font("Arial", Font.PLAIN, 12));
		c.setOpaque(true);
		c.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		return c;
	}

	public boolean isEnabledComponent(int index) {
		return enabledItems.isSelectedIndex(index);
	}
}
