/*
 * Base for dialogs where Enter calls accept() and Escape calls reject() wherever focus is in the
 * window, because both keys are bound on the root pane.
 */
package gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * A dialog where Enter accepts and Escape rejects.
 */
public abstract class AbstractDialog extends JDialog implements AbstractContainer {

	public AbstractDialog(Frame parent, boolean modal) {
		super(parent, modal);
		bind(KeyEvent.VK_ENTER, "accept", this::accept);
		bind(KeyEvent.VK_ESCAPE, "reject", this::reject);
	}

	private void bind(int key, String name, Runnable action) {
		// The key stroke maps to a name, and the action map maps that name to the action.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(key, 0), name);
		getRootPane().getActionMap().put(name, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				action.run();
			}
		});
	}
}
