// Stand-in for the table type names of the outside beldetia library, indexed by table type.
package beldetia.jchem.db;

public interface TableTypeConstants {
    String[] TABLE_TYPE_NAMES = { "molecules", "reactions", "any structures", "Markush libraries",
        "query structures" };
}
