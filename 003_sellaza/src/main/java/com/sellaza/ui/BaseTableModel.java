/*
 * Abstract base for the Swing table models, adding nothing to AbstractTableModel.
 */
package com.sellaza.ui;

import javax.swing.table.AbstractTableModel;

public abstract class BaseTableModel extends AbstractTableModel
{
}
