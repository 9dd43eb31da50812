package com.sellaza.widgets;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;

/**
 * Callbacks the chat area makes, all from Swing event handlers.
 */
public interface SSChatAreaParent {
	// Given a text command (presumably from the chat area) do something about
	// it.
	public void dealWithCommand(String command);

	public JButton getDefaultButton();

	public JMenuBar getJMenuBarForChatArea(JFrame window);

	 public void chatAreaWindowClosing(WindowEvent e);
	 
	 /**
	  * Must return non-null; returning the argument unchanged means no completion.
	  */
	 public String getCompletionFor(String usernameFragment);
	 
	 public Object getControl();
	 
	 /**
	  * k is 1–9, 99 for Z, or -1 when no placement key is held.
	  */
	 public void setPlacingKey(int k);
	 public boolean usedPlacedDividerKey();
	 public boolean usedZeroAttack();

	 public void escapeKeyPressed();
	 
	 //This method needs to notify the parent of the modifier keys, so the parent
	 // can decide how to interpret mouse clicks.
	 public void cacheModKeys(KeyEvent e);
	 
}
