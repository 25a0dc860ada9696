/*
 * Stand-in for JZOS's com.ibm.jzos.ZFile, which only runs on z/OS. A data set
 * "//'NAME'" is the folder NAME under the folder that the environment variable
 * ZOS_DATASET_ROOT names; its members are the files in it, and its attributes
 * the KEY=VALUE lines of NAME/.attributes that stubs/bin/tso writes at ALLOC.
 * Only the members that zero.cics.updater calls are here.
 */
package com.ibm.jzos;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZFile {

    /** The DSORG of a PDSE, as the updater checks it; the other two are the stand-in's own. */
    private static final int DSORG_PDSE = 1029;
    private static final int DSORG_PDS = 512;
    private static final int DSORG_PS = 16384;

    /** The stand-in's data sets are all on disk. */
    private static final int DEVICE_DISK = 1;

    private static final Pattern DATA_SET_NAME = Pattern.compile("//'([^'()]+)'");

    private final String options;
    private final Properties attributes = new Properties();

    /**
     * Unlike JZOS, which opens the data set, this stub only reads its attributes and never checks
     * the options.
     */
    public ZFile(String name, String options) throws ZFileException {
        this.options = options;
        try (Reader reader = new FileReader(new File(dataSet(name), ".attributes"))) {
            attributes.load(reader);
        } catch (IOException e) {
            throw new ZFileException(name + " can not be opened: " + e.getMessage());
        }
    }

    public static boolean exists(String name) throws ZFileException {
        return dataSet(name).isDirectory();
    }

    private static File dataSet(String name) throws ZFileException {
        Matcher matcher = DATA_SET_NAME.matcher(name);
        if (!matcher.matches()) {
            throw new ZFileException("not a data set name: " + name);
        }
        String root = System.getenv("ZOS_DATASET_ROOT");
        if (root == null) {
            throw new ZFileException("ZOS_DATASET_ROOT is not set");
        }
        return new File(root, matcher.group(1).toUpperCase());
    }

    private int number(String key) {
        return Integer.parseInt(attributes.getProperty(key, "0"));
    }

    public int getBlksize() {
        return number("BLKSIZE");
    }

    public int getDevice() {
        return DEVICE_DISK;
    }

    public int getDsorg() {
        if (!"PO".equals(attributes.getProperty("DSORG"))) {
            return DSORG_PS;
        }
        return "LIBRARY".equals(attributes.getProperty("DSNTYPE")) ? DSORG_PDSE : DSORG_PDS;
    }

    public int getLrecl() {
        return number("LRECL");
    }

    /** 1 when opened for reading, 2 for writing, 3 for both. */
    public int getModeFlags() {
        return (options.contains("r") ? 1 : 0) | (options.matches(".*[wa+].*") ? 2 : 0);
    }

    public String getOptions() {
        return options;
    }

    public String getRecfm() {
        return attributes.getProperty("RECFM", "");
    }
}
