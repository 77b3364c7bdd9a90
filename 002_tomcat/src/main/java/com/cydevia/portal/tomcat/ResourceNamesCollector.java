package com.cydevia.portal.tomcat;

import java.io.File;

import org.jetbrains.annotations.NotNull;

/**
 * Turns a directory listing of a web resource set into the names Tomcat lists. Subclasses may
 * leave out or add names.
 */
public class ResourceNamesCollector {

    /**
     * @param path the listed path inside the web application
     * @param files the files of the listed directory, in listing order
     * @return the names of the files, in the given order
     */
    @NotNull
    public String[] collectResourceNames(@NotNull String path, @NotNull File[] files) {
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }
}
