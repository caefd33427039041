/*
 * Produces the encoded form of a command by passing it and the value of d$b.r to
 * es.programador.transport.b.d.a, logging the result at debug level before returning it.
 */
package ru.branora.terminal.agent.d;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageCodec {

    final private static Logger LOG = LoggerFactory.getLogger(MessageCodec.class);

    public static String encode(final String command) {
        final String encoded = es.programador.transport.b.d.a(command, d$b.r(""));
        LOG.debug(d$b.r(""), encoded);
        return encoded;
    }
}
