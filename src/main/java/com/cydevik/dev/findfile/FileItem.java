package com.cydevik.dev.findfile;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * A file shown in the results list. It travels in the "fsT" extra, hence Serializable.
 */
public class FileItem implements Serializable {

    final String name;
    final String path;
    final boolean isFile;
    final Date date;
    final long length;
    /**
     * True for an item listed by opening a folder (loadCurrentFolder), false for a search hit.
     */
    final boolean inFolder;

    public FileItem(String name, String path, boolean isFile, Date date, long length) {
        this(name, path, isFile, date, length, false);
    }

    public FileItem(String name, String path, boolean isFile, Date date, long length, boolean inFolder) {
        this.name = name;
        this.path = path;
        this.isFile = isFile;
        this.date = date;
        this.length = length;
        this.inFolder = inFolder;
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return new File(path, name);
    }
}
