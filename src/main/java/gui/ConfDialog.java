package gui;

import clientapp.MainWindow;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ui.ConfirmDialog;

/**
 * A yes/no question over the main window.
 */
public class ConfDialog extends ConfirmDialog {
	private final Frame parent;

	public ConfDialog(Frame parent, boolean modal) {
		this.parent = parent;
		setModal(modal);
	}

	/**
	 * True when the user answers yes; closing the window answers no.
	 */
	public boolean showDialog(String message, String title) {
		setTitle(title);
		JLabel text = new JLabel("<html>" + message + "</html>");
		text.setBorder(BorderFactory.createEmptyBorder(15, 15, 10, 15));
		JButton yes = new JButton(MainWindow.language[2]);
		JButton no = new JButton(MainWindow.language[1]);
		yes.addActionListener(e -> answer(true));
		no.addActionListener(e -> answer(false));
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.add(yes);
		buttons.add(no);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
		boolean result = showDialog();
		dispose();
		return result;
	}

	private void answer(boolean result) {
		setResult(result);
		// hidden, not disposed: disposing counts as closing, which answers no
		setVisible(false);
	}
}
