/* Stand-in for the host platform (kd.bos): a data set being grouped, with its aggregates. */
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String field, String alias);

    GroupbyDataSet count(String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet min(String field);

    DataSet finish();
}
