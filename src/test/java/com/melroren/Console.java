/*
 * Test helper: what a call prints to System.out and System.err.
 */
package com.melroren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class Console
{
    public static synchronized String printed(Runnable call)
    {
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream both = new PrintStream(printed, true);
        System.setOut(both);
        System.setErr(both);
        try {
            call.run();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return printed.toString();
    }
}
