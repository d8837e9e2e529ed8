package com.bravidor.util;

import java.io.Closeable;
import java.io.IOException;

public class IoUtil {

    /**
     * Null is allowed; a failing close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

}
