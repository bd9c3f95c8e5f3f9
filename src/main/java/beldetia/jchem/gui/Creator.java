/*
 * Runnable that walks the user through creating a structure table. It shows the table-creation
 * dialog, checks that the chosen name is not already a table, builds the CREATE statement, lets
 * the user review it in an SQL dialog, and then creates the table. A cancelled creation dialog
 * ends the run silently; an empty or existing name, or any exception, ends it with a message.
 */
package beldetia.jchem.gui;

import beldetia.jchem.base.persist.impl.sql.SqlInjectionSafe;
import beldetia.jchem.db.DatabaseOptions;
import beldetia.jchem.db.StructureTableOptions;
import beldetia.jchem.db.TableInfo;
import beldetia.util.ConnectionHandler;

import java.awt.Cursor;
import java.awt.Frame;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class Creator implements Runnable
{
	Frame parent;
	ConnectionHandler conh;
	
	public Creator(Frame parent, ConnectionHandler conh)
	{
		this.parent = parent;
		this.conh = conh;
	}
	
	public void run()
	{
		try
		{
			TableCreateDialog tcDialog = new TableCreateDialog(parent, true, conh);
			tcDialog.setVisible(true);
			
			StructureTableOptions options = tcDialog.getData();
			if(options == null)
				return;
			
			if (options.getName().equals(""))
			{
				MessageDialog.showMessage(parent, "Empty name");
				return;
			}
			
			// Probes for the table with a query whose condition matches no rows; any SQLException,
			// such as one from a missing table, is read as the table not existing.
			boolean exists = true;
			String sql = "SELECT * FROM [TABLENAME] WHERE 1=2";

			try (PreparedStatement pstmt = SqlInjectionSafe.INSTANCE.createPreparedStatementSqlInjectionSafe(conh.getConnection(), sql, options.getName())) {
				pstmt.execute();
			} catch(SQLException e)
			{
				exists = false;
			}
			
			if(exists)
			{
				MessageDialog.showMessage(parent, "Table already exists in the database");
				return;
			}

			SQLStatementDialog sqlDialog = new SQLStatementDialog(parent);
			DatabaseOptions dbOptions = DatabaseOptions.getFromDatabase(conh);
			Map<String, String> parameters = new HashMap<>();
			// The parameter map, passed in empty, is handed with the returned statement to
			// makeSqlSafe to form the text shown to the user.
			String sqlCreateTableWithParameters = TableInfo.createCreateTableStatement(conh, options, dbOptions, parameters);
			String sqlCreateTable = SqlInjectionSafe.INSTANCE.makeSqlSafe(conh.getConnection(), sqlCreateTableWithParameters, parameters);
			sqlDialog.setData("Create Table SQL", sqlCreateTable);
			sqlDialog.setVisible(true);
			// Null means the user did not confirm the statement, so no table is created; the
			// column configuration is copied onto options either way.
			sqlCreateTable= sqlDialog.getData();
			options.setChemTermColsConfig(sqlDialog.getChemTermColsCfg());
			if (sqlCreateTable != null) {
				Cursor prevCursor = parent.getCursor();
				parent.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					TableInfo.createTable(conh, options, sqlCreateTable);
				} finally {
					parent.setCursor(prevCursor);
				}
				MessageDialog.showMessage(parent, "Table " + options.getName() +
						" is created successfully.\nIf necessary, please grant rights for users " +
						"to access it.\nNote: You can add custom columns and Chemical Terms\n" +
						"expressions using the Modify pane.");
			}
		} catch(SQLException ex)
		{
			MessageDialog.showSQLMessage(parent, ex);
		} catch(Throwable ex)
		{
			MessageDialog.showErrorMessage(parent, ex);
		}
	}
}
