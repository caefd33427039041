package es.programador.transport;

import java.util.List;

import es.programador.transport.pojo.a;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the record store, with the members that SyncTask calls. The Integer arguments filter by status.
 */
public interface b_2 {

    List<a> b(Integer... statuses);

    a a(String key, Integer... statuses);

    a a(Long id);

    void a(a record);

    void a(a record, int status, byte[] data);
}
