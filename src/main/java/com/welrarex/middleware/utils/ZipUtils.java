/*
 * Checks for and extracts entries of ZIP archives on local storage. containsEntry and unzip both
 * decode entry names as GBK on API 24 and above, where the ZipFile constructor taking a Charset
 * exists, and use the default below it. Both close the archive before returning. unzip relies on
 * ensureDirectory and ensureFile to create the target directories and empty files before copying
 * each entry's bytes into them.
 */
package com.welrarex.middleware.utils;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    public static boolean containsEntry(File zipFile, String entryName) {
        ZipFile zip;

        if (zipFile == null) {
            return false;
        }

        // Only files whose name contains .zip are opened; other names return false without reading
        // the file.
        if (!zipFile.getName().contains(".zip")) {
            return false;
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                zip = new ZipFile(zipFile, Charset.forName("GBK"));
            } else {
                zip = new ZipFile(zipFile);
            }
        } catch (IOException e) {
            e.printStackTrace();

            // A file that cannot be opened as an archive counts as not containing the entry.
            return false;
        }

        // The archive is closed on every path.
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();

                // This is a substring match, so entryName a.txt also matches dir/a.txt and
                // ba.txt.bak.
                if (name.contains(entryName)) {
                    return true;
                }
            }

            return false;
        } finally {
            try {
                zip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 解压zip到指定的路径
     * 
     * @param zipFile ZIP文件
     * @param descDir 要解压缩的路径
     * @return 解压文件及目录列表，解压失败返回 null
     * @throws IOException
     */
    @SuppressWarnings("rawtypes")
    public static List<File> unzip(File zipFile, File descDir) throws IOException {
        // Null arguments return null; failure to open the archive or to copy an entry throws
        // IOException instead.
        if (zipFile == null || descDir == null) {
            return null;
        }
        List<File> fileList = new ArrayList<>();
        ZipFile zip;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            zip = new ZipFile(zipFile, Charset.forName("GBK"));
        } else {
            zip = new ZipFile(zipFile);
        }

        // The archive is closed on every path, the early null returns and a failed copy too.
        try {
            // The trailing separator makes the prefix check below reject sibling directories such
            // as out2 when descDir is out.
            String descPath = descDir.getCanonicalPath() + File.separator;

            for (Enumeration entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                String zipEntryName = entry.getName();
                String outPath = descDir + File.separator + zipEntryName;

                File file = new File(outPath);

                // 条目路径不得超出解压目录
                if (!file.getCanonicalPath().startsWith(descPath)) {
                    // An entry whose resolved path leaves descDir, such as ../x, ends the whole
                    // extraction with null; entries already written stay on disk.
                    return null;
                }

                // The returned list holds directories and files in archive order.
                fileList.add(file);

                if (entry.isDirectory()) {
                    if (!ensureDirectory(file)) {
                        return null;
                    }

                    continue;
                }

                // Creates the parent directories and an empty file. An existing regular file is
                // kept and overwritten by the copy, while an existing directory at that path ends
                // extraction with null.
                if (!ensureFile(file)) {
                    return null;
                }

                InputStream in = null;
                OutputStream out = null;

                try {
                    in = new BufferedInputStream(zip.getInputStream(entry));
                    out = new BufferedOutputStream(new FileOutputStream(file));

                    int len;
                    // Copies in 1 KiB chunks until the entry stream reports end of data.
                    byte[] buffer = new byte[1024];

                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                }
            }

            return fileList;
        } finally {
            zip.close();
        }
    }

    /**
     * Returns true when the path is, or has just been made, a regular file. A path with no parent,
     * a parent that cannot be made a directory, or createNewFile returning false gives false.
     */
    public static boolean ensureFile(File file) {
        if (file == null) {
            return false;
        }

        if (file.exists()) {
            return file.isFile();
        }

        if (!ensureDirectory(file.getParentFile())) {
            return false;
        }

        try {
            return file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Returns true when the path is an existing directory or when mkdirs creates it with any
     * missing parents; an existing regular file at the path gives false.
     */
    public static boolean ensureDirectory(File file) {
        if (file == null) {
            return false;
        }

        if (file.exists()) {
            return file.isDirectory();
        }

        return file.mkdirs();
    }
}
