/* Stand-in for the host platform (kd.bos): the data-set engine. */
package kd.bos.algo;

public final class Algo {
    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
