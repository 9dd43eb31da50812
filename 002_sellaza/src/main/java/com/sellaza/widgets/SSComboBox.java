/*
 * Adds to JComboBox a single shared popup listener, which plays the button click sound when the
 * popup opens, closes or is cancelled while the sound preference is on. It also adds helpers that
 * look items up by string. Every constructor goes through init, so each box gets the same listener
 * and shows up to 30 rows.
 */
package com.sellaza.widgets;

import com.sellaza.tools.PrefsCache;

import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/** A JComboBox that plays the button click sound on popup events
*	and shows up to 30 rows in its popup.
*/
public class SSComboBox extends JComboBox {

	/**
	 * One listener object shared by all combo boxes, built on first request.
	 */
	private static PopupMenuListener clickListenerInstance;

	public SSComboBox() {
		super();
		init();
	}

	public SSComboBox(Vector v) {
		super(v);
		init();
	}

	public SSComboBox(Object[] o) {
		super(o);
		init();
	}

	public SSComboBox(ComboBoxModel aModel) {
		super(aModel);
		init();
	}

	private void init() {
		addPopupMenuListener(getClickListenerInstance());
		setMaximumRowCount(30);
	}

	public String getSelectedString() {
		Object selected = getSelectedItem();
		// Returns an empty string when nothing is selected, so callers never get null.
		return selected==null ? "" : selected.toString();
	}

	public int getIndexOfItem(String title) {
		for (int i=0; i < getItemCount(); i++) {
			// This is a linear scan that compares each item's equals with the title, so the first
			// of several equal items wins. Returns -1 when nothing matches.
			if ( getItemAt(i).equals(title) ) return i;
		}
		return -1;
	}


	public String getTitleAt(int index) {
		// index must lie in 0..getItemCount()-1.
		return getItemAt(index).toString();
	}


	/**
	 * Appends the elements in list order and keeps duplicates.
	 */
	public void addItemList(List list) {
		for (int i=0; i < list.size(); i++) {
			addItem(list.get(i));
		}
	}


	public void addItemList(String[] list) {
		for (int i=0; i < list.length; i++) {
			addItem(list[i]);
		}
	}


	/**
	 * Uses the same scan as getIndexOfItem but accepts any object and reports only whether a match
	 * exists.
	 */
	public boolean hasItem(Object item) {
		for (int i=0; i<getItemCount(); i++) {
			if (getItemAt(i).equals(item)) return true;
		}
		return false;
	}


	public boolean isFocusable() {
		return super.isFocusable();
	}




	public static PopupMenuListener getClickListenerInstance() {
		// Built on the first call. The same object is then returned to every caller.
		if (clickListenerInstance==null) {
			clickListenerInstance = new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent e) {
					// The preference is read on each event, so switching it takes effect without
					// rebuilding any box.
					if (PrefsCache.buttonSound) {
						SSButton.clickSound.play();
					}
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					if (PrefsCache.buttonSound) {
						SSButton.clickSound.play();
					}
				}
				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					if (PrefsCache.buttonSound) {
						SSButton.clickSound.play();
					}
				}
			};
		}
		return clickListenerInstance;
	}




	// Sets the preferred width while keeping the default preferred height.
	public void setPreferredWidth(int width) {
		// The height comes from the combo box's own preferred size. For example, width 200 with a
		// computed height of 24 gives 200x24.
		Dimension pref = super.getPreferredSize();
		setPreferredSize(new Dimension(width, (int)pref.getHeight()));
	}




}
