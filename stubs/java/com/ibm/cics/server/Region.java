/*
 * Stand-in for the JCICS class com.ibm.cics.server.Region, which only runs in a
 * CICS region: the region's APPLID is the system property cics.applid.
 */
package com.ibm.cics.server;

public class Region {

    public static String getAPPLID() {
        return System.getProperty("cics.applid");
    }
}
