/*
 * Checks that MessageCodec.encode returns exactly what the transport codec gives for the command
 * with the key from d$b.r, and that the result differs from the command.
 */
package ru.branora.terminal.agent.d;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class MessageCodecTest {

    @Test
    void encodeHandsTheCommandToTheTransportCodecWithItsKey() {
        final String command = "status";
        final String encoded = MessageCodec.encode(command);
        assertEquals(es.programador.transport.b.d.a(command, d$b.r("")), encoded);
        assertNotEquals(command, encoded);
    }
}
