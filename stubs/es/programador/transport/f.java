package es.programador.transport;

import java.util.List;

import es.programador.transport.pojo.b;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the file store, with the members that SyncTask calls. The Integer arguments filter by status.
 */
public interface f {

    List<Long> b(Integer... statuses);

    b a(long uid);

    b a(String name, Integer... statuses);

    void a(b file);

    void a(b file, int status, byte[] data);
}
