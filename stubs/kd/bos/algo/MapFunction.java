/* Stand-in for the host platform (kd.bos): maps each row of a data set to a new row. */
package kd.bos.algo;

public interface MapFunction {
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
