/*
 * Runs EncryptUtil.main as a command line with standard output captured, and checks that
 * encrypting and then decrypting with the same password gives the plaintext back, while a
 * different password does not. The result helper swaps System.out around each call, so calls must
 * not overlap.
 */
package com.tencent.tsf.encrypt;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class EncryptUtilTest {

    /**
     * The line printed after the "[op] result:" line (other threads of the test JVM may log to the console too).
     */
    private static String result(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes each println reach the buffer before it is read; the finally puts the
        // real stdout back even when main throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            EncryptUtil.main(args);
        } finally {
            System.setOut(out);
        }
        List<String> lines = Arrays.asList(buffer.toString().split("\\R"));
        int at = lines.indexOf("[" + args[0] + "] result:");
        assertThat(at).isNotNegative();
        // Gives an empty string when the marker is the last printed line, instead of indexing past
        // the end of the list.
        return at + 1 < lines.size() ? lines.get(at + 1) : "";
    }

    @Test
    void encryptThenDecryptGivesThePlaintextBack() {
        String encrypted = result("encrypt", "hello", "secret");
        assertThat(encrypted).isNotEmpty().isNotEqualTo("hello");

        assertThat(result("decrypt", encrypted, "secret")).isEqualTo("hello");
        // Only requires the line after the marker to differ from the plaintext, so this holds
        // whatever EncryptUtil prints on a failed decrypt.
        assertThat(result("decrypt", encrypted, "wrong")).isNotEqualTo("hello");
    }
}
