/*
 * Test helper: what a call prints to System.out or System.err.
 */
package com.melroren;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public final class Console
{
    public static synchronized String out(Runnable call)
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    public static synchronized String err(Runnable call)
    {
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            call.run();
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }
}
