package com.alibaba.blink.store.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {
    // the stack trace as printStackTrace prints it
    public static String getStackTrace(Throwable t) {
        // A null throwable gives NullPointerException when printStackTrace is called.
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
