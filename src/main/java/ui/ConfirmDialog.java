/*
 * A dialog whose showDialog makes it visible and then returns the result flag. Window closing and
 * closed events reset the result to false, so only a setResult(true) call made outside those
 * events yields true. The checkbox flag becomes true on every show and is flipped by toggleCheck.
 */
package ui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;

@SuppressWarnings("unused")
public class ConfirmDialog extends JDialog {
	private boolean result = false;
	private boolean checkbox = false;

	public ConfirmDialog() {
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
				result = false;
			}

			@Override
			public void windowClosed(WindowEvent e) {
				super.windowClosed(e);
				result = false;
			}
		});
	}

	public boolean showDialog() {
		// Reset on every show, so a toggle from an earlier showing does not carry over.
		checkbox = true;
		this.setSize(this.getPreferredSize());
		this.setVisible(true);
		// setVisible returns at once unless the dialog is modal; in the modal case the result is
		// read after the dialog is hidden.
		return result;
	}

	public void setResult(boolean res) {
		result = res;
	}

	public void toggleCheck() {
		checkbox = !checkbox;
	}

	public boolean checked() {
		return checkbox;
	}
}
