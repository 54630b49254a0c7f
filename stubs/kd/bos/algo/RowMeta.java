/* Stand-in for the host platform (kd.bos): the columns of a data set. */
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {
    private final String[] names;
    private final DataType[] types;

    public RowMeta(String[] names, DataType[] types) {
        this.names = names;
        this.types = types;
    }

    public int getFieldCount() {
        return names.length;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public String getFieldName(int index) {
        return names[index];
    }

    public DataType getDataType(int index) {
        return types == null || index >= types.length ? DataType.AnyType : types[index];
    }

    /** The index of a column, or -1. */
    public int getFieldIndex(String name) {
        return Arrays.asList(names).indexOf(name);
    }
}
