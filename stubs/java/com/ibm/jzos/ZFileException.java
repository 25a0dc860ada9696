/*
 * Stand-in for JZOS's com.ibm.jzos.ZFileException (z/OS only): see ZFile.
 */
package com.ibm.jzos;

import java.io.IOException;

public class ZFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public ZFileException(String message) {
        super(message);
    }
}
