/*
 * File helpers for the upgrade flow: checking and reading firmware images as raw binary or Intel
 * HEX records, extracting one zip entry to a target path, deleting and closing files, and staging
 * an Android OTA package. The read methods return an empty array instead of throwing when the path
 * is empty, the file is missing or reading fails. unzip reports failure as false, while copyFile
 * throws IOException. copyOtaFileToRecoveryPartition takes its destination from PathConfigs and
 * copies through the platform FileUtils, then starts a sync command.
 */
package com.obvenia.upgrade.utils;

import android.os.FileUtils;
import android.text.TextUtils;

import com.obvenia.upgrade.config.PathConfigs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

    private static final int HEX = 16;
    /**
     * Record types are read from the two hex digits at positions 7-8 of each line: 0 carries data
     * and 1 ends the file; lines of any other type are skipped.
     */
    private static final int TYPE_DATA = 0;
    private static final int TYPE_END = 1;

    private FileUtil() {
    }

    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * True when the file is already readable or setReadable succeeds; false for a null or empty
     * path or a missing file.
     */
    public static boolean setReadableIfNecessary(String filePath) {
        boolean result = false;
        if (isFileExist(filePath)) {
            File file = new File(filePath);
            result = file.canRead() || file.setReadable(true);
        }
        return result;
    }

    public static byte[] readBin(String binFilePath) {
        if (TextUtils.isEmpty(binFilePath)) {
            return new byte[0];
        }
        File file = new File(binFilePath);
        if (!file.exists()) {
            return new byte[0];
        }
        byte[] binData = new byte[(int) file.length()];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // A short read is only logged, and the array keeps its full length with unfilled bytes
            // left zero.
            int length = fis.read(binData);
            if (length != binData.length) {
                CommonLog.e("Error reading bin(" + binFilePath + "), wrong buffer length.");
            }
        } catch (IOException e) {
            CommonLog.e(e);
            binData = new byte[0];
        } finally {
            FileUtil.closeQuietly(fis);
        }
        return binData;
    }

    public static byte[] readHex(String hexFilePath) {
        // Output is capped at 128 KiB; more data makes ByteBuffer.put throw
        // BufferOverflowException, which the IOException handler below does not catch.
        final int hexBufferMaxSize = 128 * 1024;
        ByteBuffer byteBuffer = ByteBuffer.allocate(hexBufferMaxSize);
        int byteBufferSize = 0;
        if (TextUtils.isEmpty(hexFilePath)) {
            return new byte[0];
        }
        File file = new File(hexFilePath);
        if (!file.exists()) {
            return new byte[0];
        }

        FileReader reader = null;
        BufferedReader bReader = null;
        try {
            reader = new FileReader(hexFilePath);
            bReader = new BufferedReader(reader);
            String lineString = null;
            while ((lineString = bReader.readLine()) != null) {
                if (!lineString.startsWith(":")) {
                    CommonLog.e("HEX Format Error , First Char is not ':'");
                    return new byte[0];
                }
                // Example: for ":03001000AABBCC..", positions 1-2 give count 03, positions 7-8
                // give type 00, and the data bytes AA, BB, CC come from positions 9-14. The
                // address field and checksum are ignored, so data records are joined in file
                // order. A line that is too short or holds non-hex text throws an unchecked
                // exception here.
                int type = Integer.parseInt(lineString.substring(7, 9), HEX);
                // Lines after the end record are never read.
                if (type == TYPE_END) {
                    break;
                }
                if (type == TYPE_DATA) {
                    int arrayCount = Integer.parseInt(lineString.substring(1, 3), HEX);
                    for (int i = 0; i < arrayCount; i++) {
                        int byteValue = Integer.parseInt(lineString.substring(i * 2 + 9, i * 2 + 11), HEX);
                        byteBuffer.put((byte) byteValue);
                    }
                    byteBufferSize += arrayCount;
                }
            }
        } catch (IOException e) {
            CommonLog.e("Read HEX fail!", e);
            return new byte[0];
        } finally {
            FileUtil.closeQuietly(reader);
            FileUtil.closeQuietly(bReader);
        }
        // Only the filled bytes are returned, not the whole 128 KiB buffer.
        return Arrays.copyOfRange(byteBuffer.array(), 0, byteBufferSize);
    }

    /**
     * Extracts the single entry named filePath inside the archive to targetPath, overwriting an
     * existing file. Returns false for a missing zip, a missing entry or an I/O error.
     */
    public static boolean unzip(String zipPath, String filePath, String targetPath) {
        if (!FileUtil.isFileExist(zipPath)) {
            CommonLog.e("zip file does not exist.");
            return false;
        }
        boolean result = false;
        ZipFile zipFile = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            zipFile = new ZipFile(zipPath);
            ZipEntry zipEntry = zipFile.getEntry(filePath);
            if (zipEntry == null) {
                return false;
            }
            // Its result is ignored; the call matters because it creates missing parent
            // directories, which FileOutputStream would not do.
            createFile(targetPath);
            in = zipFile.getInputStream(zipEntry);
            out = new FileOutputStream(targetPath);

            final int bytesUnit = 1024;
            byte[] buffer = new byte[bytesUnit];
            int readCount;
            while ((readCount = in.read(buffer)) != -1) {
                out.write(buffer, 0, readCount);
            }
            result = true;
        } catch (IOException e) {
            CommonLog.e(e);
        } finally {
            FileUtil.closeQuietly(zipFile);
            FileUtil.closeQuietly(in);
            FileUtil.closeQuietly(out);
        }

        return result;
    }

    /**
     * A failed delete is not reported, and any exception is only logged.
     */
    public static void deleteFileIfExists(String targetFile) {
        try {
            if (!TextUtils.isEmpty(targetFile)) {
                File file = new File(targetFile);
                if (file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            CommonLog.e(e);
        }
    }

    /**
     * Accepts null; close errors are logged, not rethrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                CommonLog.e(e);
            }
        }
    }

    /**
     * Returns the path recovery should install from: the original path when its canonical form is
     * under /data/ or /cache/, otherwise the PathConfigs OTA path after copying the file there. On
     * any IOException, including a failed copy, the original path is returned.
     */
    public static String copyOtaFileToRecoveryPartition(String sourceFile) {
        String normalizedFile = sourceFile;
        try {
            File source = new File(sourceFile);
            // The canonical form resolves ".." and symbolic links, so "/data/../sdcard/x.zip"
            // becomes "/sdcard/x.zip" and is copied.
            String canonicalPath = source.getCanonicalPath();
            // Files outside /data/ and /cache/ are copied to the OTA file path
            if (!canonicalPath.startsWith("/data/")
                    && !canonicalPath.startsWith("/cache/")) {
                normalizedFile = PathConfigs.getAndroidOtaFilePath();
                CommonLog.i("Copy file from " + canonicalPath + " to " + normalizedFile);
                FileUtil.copyFile(source, new File(normalizedFile));
            }
        } catch (IOException e) {
            CommonLog.e(e);
            normalizedFile = sourceFile;
        }
        return normalizedFile;
    }

    /**
     * Syncs after a successful copy and throws IOException when the copy fails or the parent
     * directory cannot be created.
     */
    public static void copyFile(File sourceFile, File desFile) throws IOException {
        // The parent is null for a bare file name, and the copy then goes ahead directly.
        File parentDir = desFile.getParentFile();
        if (parentDir == null || parentDir.exists() || parentDir.mkdirs()) {
            if (FileUtils.copyFile(sourceFile, desFile)) {
                // Starts sync without waiting for it to finish.
                CommonUtils.executeCommand("sync");
            } else {
                throw new IOException();
            }
        } else {
            throw new IOException("cannot create " + parentDir);
        }
    }

    /**
     * True only when a new file was created; false if the file already existed or creation failed.
     */
    private static boolean createFile(String targetPath) {
        boolean result = false;
        File file = new File(targetPath);
        File parentFile = file.getParentFile();
        if (parentFile == null || parentFile.exists()
                || parentFile.mkdirs()) {
            if (!file.exists()) {
                try {
                    result = file.createNewFile();
                } catch (IOException e) {
                    CommonLog.e(e);
                }
            }
        }
        return result;
    }
}
