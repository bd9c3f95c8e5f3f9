/*
 * Presents the fields of a TableInfo as a three-column Swing table: the field's name in the table,
 * its type name, and the file field it is mapped to. Only the third column can be edited. The
 * array order maps each displayed row to a field index. It starts as the identity and is
 * rearranged by setOrder. Every row-based method reads through order, so callers always pass
 * displayed row numbers.
 */
package beldetia.jchem.gui;

import beldetia.jchem.db.CdTableField;
import beldetia.jchem.db.FieldInfo;
import beldetia.jchem.db.TableInfo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class FieldConnectTableModel extends AbstractTableModel {

    private static final long serialVersionUID = 1L;

    TableInfo tableInfo;
    /**
     * Maps a displayed row to a field index in tableInfo. It is sized once in the constructor from
     * tableInfo.size(), so the field count is expected to stay as it was then.
     */
    private final int[] order;

    public FieldConnectTableModel(final TableInfo tableInfo) {
        this.tableInfo = tableInfo;
        this.order = new int[tableInfo.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Sets internal order to sort CdTable fields to the end of table.
     */
    public void setOrder() {
        // Splits rows into plain ones and ones whose name starts with cd_ in any case, keeping
        // their relative order. For example, on the first call, names A, CD_X, B give plain [0, 2]
        // and cd [1], so order becomes [0, 2, 1].
        List<Integer> plainRows = new ArrayList<>();
        List<Integer> cdRows = new ArrayList<>();
        for (int x = 0; x < order.length; x++) {
            // The name comes through getValueAt, so it is read through the current order.
            String name = ((String) getValueAt(x, 0)).toLowerCase();
            if (!name.startsWith("cd_")) {
                plainRows.add(x);
            } else {
                cdRows.add(x);
            }
        }
        plainRows.addAll(cdRows);
        for (int x = 0; x < plainRows.size(); x++) {
            order[x] = plainRows.get(x);
        }
    }

    @Override
    public Class<?> getColumnClass(final int c) {
        // The class is taken from the value in the first displayed row. The model therefore needs
        // at least one row with a non-null value in that column.
        return getValueAt(0, c).getClass();
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public String getColumnName(final int col) {
        switch (col) {
        case 0:
            return "Field in table";
        case 1:
            return "Field type";
        case 2:
            return "Field in file";
        default:
            return null;
        }
    }

    public TableInfo getTableInfo() {
        return tableInfo;
    }

    @Override
    public int getRowCount() {
        return tableInfo.size();
    }

    @Override
    public Object getValueAt(int row, final int col) {
        // The view row is translated to a field index before the field is read.
        row = order[row];
        switch (col) {
        case 0:
            return tableInfo.fieldAt(row).getName();
        case 1:
            return tableInfo.fieldAt(row).getTypeName();
        case 2:
            return tableInfo.fieldAt(row).getOtherName();
        default:
            return null;
        }
    }

    @Override
    public boolean isCellEditable(final int row, final int col) {
        // Only the file-field column is editable, and only on rows that isRowEnabled accepts.
        return col == 2 ? isRowEnabled(row) : false;
    }

    @Override
    public void setValueAt(final Object aValue, int row, final int col) {
        row = order[row];
        final FieldInfo field = tableInfo.fieldAt(row);
        switch (col) {
        // Values for the other columns are ignored. Column 2 expects a String.
        case 2:
            field.setOtherName((String) aValue);
            break;
        }
    }

    protected boolean isRowEnabled(int row) {
        row = order[row];
        final FieldInfo field = tableInfo.fieldAt(row);
        // Rows for structure, fingerprint, formula, hash, date, precalculated and the other listed
        // special field kinds can never be mapped to a file field.
        if (!field.isStructure() && !field.isFingerprint() && !field.isSmiles()
                        && !field.isFormula() && !field.isSortableFormula()
                        && !field.isMolWeight() && !field.isHash()
                        && !field.isFlags() && !field.isDate()
                        && !field.isPrecalculated() && !field.isChemTermBased()) {

            // A plain field is still locked when its lowercased name equals the field name of any
            // CdTableField constant.
            for (CdTableField cdTableField : CdTableField.values()) {
                if (field.getName().toLowerCase()
                                .equals(cdTableField.getFieldName())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public FieldInfo fieldAt(int row) {
        row = order[row];
        return tableInfo.fieldAt(row);
    }

}
