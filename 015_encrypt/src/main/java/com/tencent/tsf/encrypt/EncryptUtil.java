/*
 * Runs an encrypt or decrypt operation from the command line by reflection, always using the
 * AES256 algorithm. It checks the argument count and non-empty names, loads the algorithm class
 * from a fixed package, and looks for a declared method whose name equals the operation. It
 * invokes that method with the remaining strings and prints the result. Bad usage prints help and
 * exits, and an unknown class or operation prints an error.
 */
package com.tencent.tsf.encrypt;

import java.lang.reflect.Method;

public class EncryptUtil {

    /**
     * Simple class name that is appended to ALGORITHM_PRIFIX. Because main always inserts it,
     * callers cannot choose another algorithm.
     */
    private static final String DEFAULT_ALGORITHEM = "AES256";
    private static final String ALGORITHM_PRIFIX = "com.tencent.tsf.encrypt.algorithm.";

    public static void main(String[] args) {
        // Prepend the default algorithm name so the arguments become [algorithm] [operation] [content] [password]
        String[] defaultArgs = new String[args.length + 1];
        defaultArgs[0] = DEFAULT_ALGORITHEM;
        for (int i = 0; i < args.length; i++) {
            defaultArgs[i + 1] = args[i];
        }

        Class<?> algorithmClass = null;
        Method operation = null;
        // defaultArgs has one more element than args, so a length below 4 means fewer than three
        // user arguments; for example, "encrypt hello" gives length 3 and prints the usage text.
        if (null == defaultArgs || defaultArgs.length < 4) {
            System.err.println("At least 3 arguments required. Usage: [operation] [content] [password]");
            System.err.println("[operation]: Choose one from [encrypt | decrypt].");
            System.err.println("[content]: Plaintext when encrypt or ciphertext when decrypt.");
            System.err.println("[password]: Encrypt or decrypt password.");
            System.exit(0);
        }
        if (null == defaultArgs[0] || "".equals(defaultArgs[0])) {
            System.err.println("Argument [0] algorithem is required.");
            System.exit(0);
        }
        if (null == defaultArgs[1] || "".equals(defaultArgs[1])) {
            System.err.println("Argument [1] operation is required.");
            System.exit(0);
        }
        try {
            // With the default, this loads com.tencent.tsf.encrypt.algorithm.AES256; if no such
            // class exists, control goes to the catch below.
            algorithmClass = Class.forName(ALGORITHM_PRIFIX + defaultArgs[0]);

            // Find the method named after the operation and invoke it with the remaining arguments
            for (Method method : algorithmClass.getDeclaredMethods()) {
                if (defaultArgs[1].equals(method.getName())) {
                    operation = method;
                    try {
                        // Drops the algorithm and operation names; for example, [AES256, encrypt,
                        // hello, pw] becomes [hello, pw]. The method's parameters must accept
                        // these strings, or invoke throws and the stack trace is printed.
                        String[] realArgs = new String[defaultArgs.length - 2];
                        for (int i = 2; i < defaultArgs.length; i++) {
                            realArgs[i - 2] = defaultArgs[i];
                        }
                        System.out.println(String.format("[%s] result:", defaultArgs[1]));
                        System.out.println(String.valueOf(operation.invoke(algorithmClass, (Object[]) realArgs)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only the first method found with a matching name is tried, even if that call
                    // failed.
                    return;
                }
            }
            // Reached only when no declared method has the operation's name.
            System.err.println(String.format("Unsupported operation [%s] in [%s]", defaultArgs[1], defaultArgs[0]));

        } catch (ClassNotFoundException e) {
            System.err.println(String.format("Unsupported algorithem [%s]", defaultArgs[0]));

        }

    }
}
