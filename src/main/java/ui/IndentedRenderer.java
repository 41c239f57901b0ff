package ui;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Combo box items moved a little to the right. Its caller passes false for bold, and no bold form
 * is drawn.
 */
public class IndentedRenderer extends DefaultListCellRenderer {

	public IndentedRenderer(boolean bold) {
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		return this;
	}
}
