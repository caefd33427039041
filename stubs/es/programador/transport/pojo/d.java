package es.programador.transport.pojo;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * an entry of the transport store's list.
 */
public interface d {

    long a();
}
