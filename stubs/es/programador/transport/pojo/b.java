package es.programador.transport.pojo;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * a file of the file store.
 */
public interface b {

    int d();

    byte[] f();

    String h();
}
