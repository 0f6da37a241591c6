package com.talbera.bizlibrary.utils;

/**
 * Prints a message to standard output.
 */
public class SystemPrintUtil {
    public static void out(String msg) {
        System.out.println(msg);
    }
}
