package com.cydevik.dev.findfile;

import java.io.File;
import java.util.Date;

/**
 * A folder of the copy tree. level gives its depth, checked that it is expanded, highlighted that
 * it is the copy target.
 */
public class NodeItem {

    final String text;
    final String path;
    int level;
    Date date;
    boolean checked = false;
    boolean highlighted = false;

    public NodeItem(String text, String path, int level, Date date) {
        this.text = text;
        this.path = path;
        this.level = level;
        this.date = date;
    }

    public String getPath() {
        return path;
    }

    /**
     * The file of the given name inside this node's folder.
     */
    public File resolveFile(String name) {
        return new File(path, name);
    }
}
