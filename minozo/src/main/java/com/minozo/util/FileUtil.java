package com.minozo.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.minozo.util.log.Log;

/**
 * File helpers; '\' and '/' are both read as path separators.
 */
public class FileUtil {

    /**
     * @return the absolute file: URI of the file
     */
    public static URI getFileURI(File file) {
        return new File(normalizePath(file.getPath())).getAbsoluteFile().toURI();
    }

    /**
     * @return the path with every '\' and '/' turned into this platform's separator
     */
    public static String normalizePath(String path) {
        if (path == null) {
            return null;
        }
        return path.replace('\\', File.separatorChar).replace('/', File.separatorChar);
    }

    public static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * @return the text of the file, or null when it can not be read
     */
    public static String fileToString(File file) {
        try {
            return new String(read(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.warn("Could not read " + file + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes the text to the file at the path, replacing what it held.
     */
    public static void stringToFile(String text, String path) {
        try {
            Files.write(new File(normalizePath(path)).toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.error("Could not write " + path, e);
        }
    }
}
