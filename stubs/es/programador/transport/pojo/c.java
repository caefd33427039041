package es.programador.transport.pojo;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * a transport of the transport store.
 */
public interface c {

    String f();
}
