/*
 * Reads the system partition's build.prop into a Properties table once, at construction. Every
 * lookup after that is answered from this in-memory copy, so later changes to the file are not
 * seen.
 */
package com.torlaro.cryptoticker;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BuildProp {

    private final Properties properties;

    private BuildProp() throws IOException {
        File file = new File(Environment.getRootDirectory(), "build.prop");
        InputStream inputStream = new FileInputStream(file);
        properties = new Properties();
        properties.load(inputStream);
        inputStream.close();
    }

    /**
     * Throws IOException when build.prop cannot be opened or read.
     */
    public static BuildProp open() throws IOException {
        return new BuildProp();
    }

    /**
     * Returns null for a key that is absent from the file.
     */
    public String getProperty(String property) {
        return properties.getProperty(property);
    }
}
