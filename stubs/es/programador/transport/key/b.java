package es.programador.transport.key;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the key service that the shutdown hook releases. The real service is not here, so asking
 * for it fails plainly.
 */
public interface b {

    static b a() {
        throw new UnsupportedOperationException("the transport library's key service is not part of this stand-in");
    }

    void i();
}
