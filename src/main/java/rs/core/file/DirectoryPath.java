/*
 * Wraps one java.io.File and answers path, name, existence, timestamp and listing questions by
 * delegating to it, so the disk is read only when a method runs, never at construction. The paired
 * names (getSeparator/separator, getPath/path, getName/name, rename/moveTo) give the same results.
 * listFiles turns each child File back into a DirectoryPath built from its path before filtering.
 * openStream hands out a FileInputStream that the caller must close.
 */
package rs.core.file;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A path of a file or directory on the device's disk.
 */
public final class DirectoryPath {
    /**
     * Fixed at construction, so a successful rename does not repoint this object at the target.
     */
    private final File file;

    public DirectoryPath(String path) {
        this.file = new File(path);
    }

    /**
     * Joins by File's rules, e.g. "/a" and "b" give the path "/a/b".
     */
    public DirectoryPath(String parent, String child) {
        this.file = new File(parent, child);
    }

    public static String getSeparator() {
        return File.separator;
    }

    public static String separator() {
        return File.separator;
    }

    public File getFile() {
        return file;
    }

    public String getPath() {
        return file.getPath();
    }

    public String path() {
        return file.getPath();
    }

    /**
     * A relative path is resolved against the process's current directory, whether or not the file
     * exists.
     */
    public String fullPath() {
        return file.getAbsolutePath();
    }

    public String getName() {
        return file.getName();
    }

    public String name() {
        return file.getName();
    }

    public Uri uri() {
        return Uri.fromFile(file);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * Zero when the file is missing or cannot be read, as File.lastModified gives.
     */
    public long lastModified() {
        return file.lastModified();
    }

    public boolean mkdirs() {
        return file.mkdirs();
    }

    public boolean delete() {
        return file.delete();
    }

    /**
     * False when the file could not be moved, e.g. to another volume.
     */
    public boolean rename(DirectoryPath target) {
        return file.renameTo(target.file);
    }

    public boolean moveTo(DirectoryPath target) {
        return rename(target);
    }

    /**
     * Null when this is not a readable directory.
     */
    public DirectoryPath[] listFiles(FileFilter filter) {
        File[] files = file.listFiles();
        if (files == null) {
            return null;
        }
        java.util.ArrayList<DirectoryPath> result = new java.util.ArrayList<>();
        // Keeps the order File.listFiles returned, which has no set order.
        for (File f : files) {
            DirectoryPath p = new DirectoryPath(f.getPath());
            // A null filter keeps every entry.
            if (filter == null || filter.accept(p)) {
                result.add(p);
            }
        }
        return result.toArray(new DirectoryPath[0]);
    }

    /**
     * Null when the file cannot be opened.
     */
    public InputStream openStream() {
        try {
            // The caller owns the returned stream and must close it.
            return new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return file.getPath();
    }
}
