/*
 * Runnable that lets the user delete rows from, or drop, one structure table. It lists the
 * structure tables, asks for the table and the mode through a TransferDialog, confirms with a
 * yes/no prompt, and then either drops the table or deletes the rows matching an optional WHERE
 * condition. The menu bar is disabled for the whole run and re-enabled in the finally block, even
 * on error.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.DatabaseProperties;
import beldetia.jchem.db.TableInfo;
import beldetia.jchem.db.UpdateHandler;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Deletor implements Runnable
{
	private final JFrame parent;
	private final ConnectionHandler conh;
	private final Properties settings;

	public Deletor(JFrame parent, ConnectionHandler conh, Properties settings)
	{
		this.parent = parent;
		this.conh = conh;
		this.settings = settings;
	}
	
	public void run()
	{
		this.parent.getJMenuBar().setEnabled(false);
		
		try
		{
			Vector<String> tables;
			// The wait cursor is shown only while the table names are read, and finally restores
			// it even if reading fails.
			Cursor prevCursor = this.parent.getCursor();
			this.parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try
			{
				DatabaseProperties dbProp = new DatabaseProperties(this.conh, false);
				tables = dbProp.getStructureTableNames();
			} finally
			{
				this.parent.setCursor(prevCursor);
			}
			
			TransferDialogData tdd;
			if((tdd = selectTable(tables)) != null)
			{
				String questionText;
				if(!tdd.isDrop)
				{
					questionText = "Are you sure you want to delete rows from table " + tdd.selectedTable + "?";
					if(!tdd.deleteWhereString.equals(""))
					{
						questionText += "\n (WHERE " + tdd.deleteWhereString + ")";
					}
				} else
				{
					questionText = "Are you sure that you want to remove " + tdd.selectedTable + "?";
				}
				
				boolean confirmed = JOptionPane.showConfirmDialog(this.parent, questionText, "", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
				if(confirmed)
				{
					prevCursor = this.parent.getCursor();
					this.parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					try
					{
						if(tdd.isDrop)
						{
							TableInfo.deleteTable(conh, tdd.selectedTable);
						} else
						{
							String where = "";
							// An empty condition leaves where empty, so every row is deleted; a
							// condition such as id > 10 becomes " WHERE id > 10".
							if(!tdd.deleteWhereString.equals(""))
							{
								where += " WHERE " + tdd.deleteWhereString;
							}
							UpdateHandler.deleteRows(this.conh, tdd.selectedTable, where);
						}
					} finally
					{
						this.parent.setCursor(prevCursor);
					}
				}
			}
		} catch(SQLException ex)
		{
			MessageDialog.showSQLMessage(this.parent, ex);
		} catch(Throwable ex)
		{
			MessageDialog.showErrorMessage(this.parent, ex);
		} finally
		{
			this.parent.getJMenuBar().setEnabled(true);
		}
	}
	
	/**
	 * Loads the last used choices for mode 2 from settings, fills in the current tables, and saves
	 * the dialog result back only when the user did not cancel; a null return means cancelled.
	 */
	private TransferDialogData selectTable(Vector<String> tables)
	{
		// mode 2: delete rows / drop table
		TransferDialogData tdd = TransferDialogData.getFromSettings(this.settings, 2);
		tdd.tables = tables;
		TransferDialog d = new TransferDialog(this.parent, 2);
		d.setData(tdd);
		d.setVisible(true);
		tdd = d.getData();
		if(tdd != null)
		{
			tdd.save(this.settings);
		}
		return tdd;
	}
}
