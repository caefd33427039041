package es.programador.transport.b;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

/**
 * Stand-in for the outside transport library es.programador.transport, which no registry serves:
 * the message codec. Its encoding is this stand-in's own plain one: the text's UTF-8 bytes
 * XOR-ed with the key's bytes in turn, then Base64.
 */
public final class d {

    private d() {
    }

    public static String a(final String text, final String key) {
        final byte[] data = text.getBytes(StandardCharsets.UTF_8);
        final byte[] mask = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < data.length && mask.length > 0; i++) {
            data[i] ^= mask[i % mask.length];
        }
        return Base64.encodeBase64String(data);
    }
}
