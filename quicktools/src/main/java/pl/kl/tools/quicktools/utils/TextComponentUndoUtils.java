/*
 * Builds a JTextArea whose document reports every edit to an UndoManager. Ctrl+Z and Ctrl+Y are
 * bound to that manager through GUIUtils.installAction.
 */
package pl.kl.tools.quicktools.utils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.undo.UndoManager;

import pl.kl.tools.quicktools.gui.GUIUtils;

public class TextComponentUndoUtils {

	/**
	 * @return a text area with undo (Ctrl+Z) and redo (Ctrl+Y).
	 */
	public static JTextArea createJTextAreaWithUndo() {
		JTextArea area = new JTextArea();
		UndoManager undoManager = new UndoManager();
		// Without this listener the manager records nothing, and both actions would do nothing.
		area.getDocument().addUndoableEditListener(undoManager);
		GUIUtils.installAction(area, new AbstractAction("Undo") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The canUndo and canRedo checks avoid the exception UndoManager throws when there
				// is nothing to undo or redo.
				if (undoManager.canUndo()) {
					undoManager.undo();
				}
			}
		}, JComponent.WHEN_FOCUSED, KeyEvent.VK_Z, InputEvent.CTRL_DOWN_MASK, "UNDO");
		GUIUtils.installAction(area, new AbstractAction("Redo") {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (undoManager.canRedo()) {
					undoManager.redo();
				}
			}
		}, JComponent.WHEN_FOCUSED, KeyEvent.VK_Y, InputEvent.CTRL_DOWN_MASK, "REDO");
		return area;
	}

}
