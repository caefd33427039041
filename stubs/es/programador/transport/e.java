package es.programador.transport;

import java.util.List;

import es.programador.transport.pojo.c;
import es.programador.transport.pojo.d;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the transport store, with the members that SyncTask calls. The Integer arguments filter by status.
 */
public interface e {

    List<d> a(String filter, Integer... statuses);

    c a(long id);

    c a(String uid);

    void a(c transport);
}
