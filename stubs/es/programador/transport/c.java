package es.programador.transport;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the holder of one side's stores, as SyncTask uses it. An interface only: nothing in the
 * program creates one past its hidden calls.
 */
public interface c {

    /** The side's name, for the log. */
    String h();

    f d();

    b_2 e();

    e f();
}
