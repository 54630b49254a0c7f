/* Stand-in for the host platform (kd.bos): rows with named columns, read once. */
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    DataSet map(MapFunction function);

    GroupbyDataSet groupBy(String[] fields);

    DataSet copy();

    @Override
    void close();
}
