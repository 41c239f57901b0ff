package ui;

import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box items moved a little to the right, in bold when asked.
 */
public class IndentedRenderer extends DefaultListCellRenderer {
	private final boolean bold;

	public IndentedRenderer(boolean bold) {
		this.bold = bold;
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		setFont(getFont().deriveFont(bold ? Font.BOLD : Font.PLAIN));
		return this;
	}
}
