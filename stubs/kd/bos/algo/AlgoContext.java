/* Stand-in for the host platform (kd.bos): the scope of data sets; nothing to release here. */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
