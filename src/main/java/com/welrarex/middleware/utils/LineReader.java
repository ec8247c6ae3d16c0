/*
 * Reads a whole text file into memory line by line, using the platform default charset and
 * stripping line terminators; try-with-resources closes the reader on both the normal path and the
 * IOException path.
 */
package com.welrarex.middleware.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LineReader {

    /**
     * Returns the lines of the file, or null when it cannot be read.
     */
    public static List<String> readLines(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            List<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            return lines;
        } catch (IOException e) {
            return null;
        }
    }
}
