package ru.branora.terminal.agent.a;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task between two stores of the transport library, run by {@link Worker}: {@link #a()} one
 * way, {@link #b()} the other.
 */
public abstract class a {

    protected static final Logger log = LoggerFactory.getLogger(a.class);

    protected es.programador.transport.c source;

    protected es.programador.transport.c target;

    public abstract void a();

    public abstract void b();
}
