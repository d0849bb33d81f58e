/*
 * Checks whether external storage is mounted, creates a directory with one subdirectory, keeps one
 * folder path in a small app-private file, and reads a whole file into a byte array. The stored
 * path ties two methods together: writeFilePath saves the parent folder of a chosen file under the
 * BOOTLOADER_FILE_PATHNAME name, and readFilePath returns it later, or null if nothing was saved
 * or reading failed. I/O errors in these methods are logged and never thrown.
 */
package com.pridavex.bumblebeemobile.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {

    private static final Logger logger = LoggerFactory.getLogger(FileUtils.class);
    private static final String BOOTLOADER_FILE_PATHNAME = "bootloader_file_pathname";

    /**
     * Only MEDIA_MOUNTED counts as usable; a read-only mount and every other state give false.
     */
    public static boolean checkSdCardStatus() {
        String state = Environment.getExternalStorageState();

        switch (state) {
            case Environment.MEDIA_MOUNTED:
                return true;
            case Environment.MEDIA_MOUNTED_READ_ONLY:
            case Environment.MEDIA_REMOVED:
            case Environment.MEDIA_UNMOUNTED:
            default:
                return false;
        }
    }

    /**
     * Returns dir/subDir, making each missing level with mkdir. mkdir creates only the last path
     * element, so if dir is "/a/b" and "/a" does not exist, the parent cannot be created and null
     * is returned. Null is also returned for a null or empty argument, or for an existing path
     * that is not a readable directory.
     */
    public static File createDir(String dir, String subDir) {
        if (dir == null || dir.length() == 0)
            return null;
        if (subDir == null || subDir.length() == 0)
            return null;
        File parent = new File(dir);
        boolean parentExists = parent.exists();
        if (!parentExists) {
            boolean parentCreated = parent.mkdir();
            if (!parentCreated) {
                return null;
            }
        } else {
            if (!parent.isDirectory() || !parent.canRead()) {
                return null;
            }
        }
        File subFile = new File(parent, subDir);
        boolean subExists = subFile.exists();
        if (!subExists) {
            boolean childCreated = subFile.mkdir();
            return childCreated ? subFile : null;
        }
        return subFile.isDirectory() && subFile.canRead() ? subFile : null;
    }

    public static String readFilePath(Context context) {
        String path = null;

        // getFileStreamPath points at the same private file that openFileInput opens. If that file
        // does not exist yet, the read is skipped and null is returned.
        File file = context.getFileStreamPath(BOOTLOADER_FILE_PATHNAME);
        if (file.isFile() && file.canRead()) {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.openFileInput(BOOTLOADER_FILE_PATHNAME), "UTF-8"))) {
                StringBuilder sBuffer = new StringBuilder();
                String receiveString;
                // readLine drops line breaks, so all lines are joined with nothing between them.
                // writeFilePath writes no newline, so a stored path reads back as it was written.
                while ((receiveString = reader.readLine()) != null) {
                    sBuffer.append(receiveString);
                }
                // path is set only after the whole file is read, so an exception partway through
                // leaves it null.
                path = sBuffer.toString();
            } catch (IOException ioe) {
                logger.error("IOException: {}", ioe);
            }
        }
        logger.debug("Previous folder path: {}", path);
        return path;
    }

    public static void writeFilePath(Context context, File file) {
        // MODE_PRIVATE overwrites any earlier content, so only the latest folder is kept.
        try (FileOutputStream fos = context.openFileOutput(BOOTLOADER_FILE_PATHNAME, Context.MODE_PRIVATE)) {
            // The folder is stored, not the file: "/sdcard/fw/boot.bin" is saved as "/sdcard/fw".
            fos.write(file.getParent().getBytes());
            logger.debug("New folder path: {}", file.getParent());
        } catch (FileNotFoundException fnfe) {
            logger.error("FileNotFoundException: {}", fnfe);
        } catch (IOException ioe) {
            logger.error("IOException: {}", ioe);
        }
    }

    /**
     * Errors are logged, not thrown; null is returned if the file cannot be opened or read.
     */
    public static byte[] readFile(File file) {
        // The buffer is sized from the file length at this moment and filled by a single read
        // call.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try (BufferedInputStream buffer = new BufferedInputStream(new FileInputStream(file))) {
            buffer.read(bytes, 0, bytes.length);
        } catch (FileNotFoundException fnfe) {
            logger.error("FileNotFoundException: {}", fnfe);
            return null;
        } catch (IOException ioe) {
            logger.error("IOException: {}", ioe);
            return null;
        }
        return bytes;
    }
}
