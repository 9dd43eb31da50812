/*
 * A combo box that plays the shared click sound when its popup opens, closes or is cancelled, and
 * adds item lookup helpers. Every constructor calls configure, which attaches one static
 * PopupMenuListener shared by all instances and allows up to 30 visible rows. The helpers compare
 * using each item's equals against the argument, so a String argument matches only items that
 * consider themselves equal to it.
 */
package com.sellaza.ui;

import java.awt.Dimension;
import java.util.List;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import com.sellaza.tools.SoundSupport;

public class SoundComboBox extends JComboBox {
	/**
	 * Created lazily by getPopupListener and shared by every SoundComboBox.
	 */
	private static PopupMenuListener popupListener = null;
	
	public SoundComboBox() {
		super();
		configure();
	}

	public SoundComboBox(Vector items) {
		super(items);
		configure();
	}

	public SoundComboBox(Object[] items) {
		super(items);
		configure();
	}

	public SoundComboBox(ComboBoxModel aModel) {
		super(aModel);
		configure();
	}

	private void configure() {
		addPopupMenuListener( getPopupListener() );
		
		setMaximumRowCount(30);
	}
	
	
	public String getSelectedText() {
		Object item = getSelectedItem();
		return (item == null)? "" : item.toString();
	}
	
	/**
	 * Linear scan in item order; returns the first match, or -1 when there is none.
	 */
	public int indexOf( String item ) {
		for( int i = 0; i < this.getItemCount(); i++ ) {
			if( getItemAt(i).equals( item ) ) {
				return i;
			}
		}
		return -1;
	}
	
	public String getItemText( int index ) {
		return getItemAt(index).toString();
	}
	
	/**
	 * Adds each element in list order through addItem.
	 */
	public void addItems( List items ) {
		for( int i = 0; i < items.size(); i++ ) {
			addItem( items.get(i) );
		}
	}
	public void addItems( String[] items ) {
		for( int i = 0; i < items.length; i++ ) {
			addItem( items[i] );
		}
	}
	public boolean containsItem( Object item ) {
		for( int i = 0; i < getItemCount(); i++ ) {
			if( getItemAt(i).equals( item ) ) {
				return true;
			}
		}
		return false;
	}

	public boolean isFocusable() {
		return super.isFocusable();
	}
	
	/**
	 * Built on the first call and returned unchanged afterwards, so adding it to many boxes adds
	 * the same object. The sound plays only when sound support is available; no preference is
	 * checked here.
	 */
	public static PopupMenuListener getPopupListener() {
		if( popupListener == null ) {
			popupListener = new PopupMenuListener() {
				public void popupMenuCanceled(PopupMenuEvent event) {
					if (SoundSupport.available) {
						SoundButton.clickSound.play();
					}
				}
				public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
					if (SoundSupport.available) {
						SoundButton.clickSound.play();
					}
				}
				public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
					if (SoundSupport.available) {
						SoundButton.clickSound.play();
					}
				}
			};
		}
		return popupListener;
	}
	
	/**
	 * Keeps the current preferred height and replaces only the width. Example: a box preferring
	 * 180x24 becomes 120x24 after setFixedWidth(120). Because the size is now set explicitly,
	 * later item changes no longer alter it.
	 */
	public void setFixedWidth(int width) {
		Dimension preferredSize = super.getPreferredSize();
		setPreferredSize(new Dimension(width, (int)preferredSize.getHeight()));
	}
}
