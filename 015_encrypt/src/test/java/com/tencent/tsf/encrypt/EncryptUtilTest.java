package com.tencent.tsf.encrypt;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EncryptUtilTest {

    private static String[] run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            EncryptUtil.main(args);
        } finally {
            System.setOut(out);
        }
        return buffer.toString().split("\\R");
    }

    @Test
    void encryptThenDecryptGivesThePlaintextBack() {
        String[] encrypted = run("encrypt", "hello", "secret");
        assertThat(encrypted[0]).isEqualTo("[encrypt] result:");
        assertThat(encrypted[1]).isNotEqualTo("hello");

        assertThat(run("decrypt", encrypted[1], "secret")).containsExactly("[decrypt] result:", "hello");
        assertThat(run("decrypt", encrypted[1], "wrong")).containsExactly("[decrypt] result:");
    }
}
