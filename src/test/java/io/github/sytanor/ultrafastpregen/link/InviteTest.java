/*
 * Checks that a code built from an address, a port and a 32-byte secret reads back through
 * Invite.read, even from inside a whole /ufplink set client command, and that a code missing its
 * last 20 characters reads as null.
 */
package io.github.sytanor.ultrafastpregen.link;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class InviteTest {

    @Test
    void codeReadsBackAndDamagedCodeIsRefused() {
        byte[] secret = new byte[32];
        Arrays.fill(secret, (byte) 7);
        String code = new Invite("127.0.0.1", 25599, secret).code();

        Invite read = Invite.read("/ufplink set client " + code);
        assertEquals("127.0.0.1", read.address());
        assertEquals(25599, read.port());
        assertArrayEquals(secret, read.secret());
        // cut short, the secret no longer fits
        assertNull(Invite.read(code.substring(0, code.length() - 20)));
    }
}
