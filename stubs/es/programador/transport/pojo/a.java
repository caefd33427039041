package es.programador.transport.pojo;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * a record of the record store.
 */
public interface a {

    long a();

    String b();

    int c();

    byte[] g();
}
