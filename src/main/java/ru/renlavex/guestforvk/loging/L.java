/*
 * Writes Android log messages under one shared tag. The debug and verbose calls prefix each
 * message with the caller's class, method and line, found by walking the current thread's stack
 * past this logger's own frames; the error call logs the message bare.
 */
package ru.renlavex.guestforvk.loging;

import android.text.TextUtils;
import android.util.Log;

import ru.renlavex.guestforvk.Define;

/**
 * Вывод логов в ОС Андроид
 */

public class L {

    public static void d(String msg) {
        Log.d(Define.TAG, getLocation() + msg);
    }

    public static void v(String msg) {
        Log.v(Define.TAG, getLocation() + msg);
    }

    public static void e(String msg) {
        Log.e(Define.TAG, msg);
    }

    /**
     * Skips stack frames until the first one of this class, or of an inner class, since the test
     * is a prefix match. It then returns the first later frame from another class, e.g.
     * "[MainActivity:onCreate:42]: ", or "[]: " when none is found.
     */
    private static String getLocation() {
        final String className = L.class.getName();
        final StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        boolean found = false;

        for (int i = 0; i < traces.length; i++) {
            StackTraceElement trace = traces[i];
            try {
                if (found) {
                    if (!trace.getClassName().startsWith(className)) {
                        Class<?> clazz = Class.forName(trace.getClassName());
                        return "[" + getClassName(clazz) + ":" + trace.getMethodName() + ":" + trace.getLineNumber() + "]: ";
                    }
                } else if (trace.getClassName().startsWith(className)) {
                    found = true;
                    continue;
                }
            } catch (ClassNotFoundException e) {
                // класс не найден — переходим к следующему элементу стека
            }
        }

        return "[]: ";
    }

    /**
     * Anonymous classes have an empty simple name, so the walk moves to the enclosing class, and
     * returns empty once none is left.
     */
    private static String getClassName(Class<?> clazz) {
        if (clazz != null) {
            if (!TextUtils.isEmpty(clazz.getSimpleName())) {
                return clazz.getSimpleName();
            }
            return getClassName(clazz.getEnclosingClass());
        }
        return "";
    }
}
