/*
 * Static helpers for Android file work: joining path segments, creating folders, reading, writing,
 * copying, moving, deleting and zipping files, and measuring storage volumes. Methods that take
 * path segments join them through buildPath. The NoException variants call the throwing versions
 * and return null or false instead of propagating checked exceptions. Storage queries resolve a
 * platform directory and pass it to two StatFs-based routines. The mount-point and ancestor checks
 * work with test files: getNextNonExistentFileInSequence picks an unused name, then
 * isOnSameMountPoint renames that file or isSameFolderAcrossMountPoints writes it to learn how two
 * folders relate, and the file is deleted afterwards.
 */
package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JSAFileUtil {

    /**
     * Binary multiples: each unit is 1024 times the one before, so BYTES_PER_GB is 1,073,741,824.
     * humanReadableByteLength and the free-storage converters divide by these.
     */
    public static final long BYTES_PER_KB = 1024;
    public static final long BYTES_PER_MB = BYTES_PER_KB * 1024;
    public static final long BYTES_PER_GB = BYTES_PER_MB * 1024;


    /**
     * @deprecated use {@link #buildPath(String...)}
     */
    @Deprecated
    public static String buildLocalUrl(String... localUrl) {
        return buildPath(localUrl);
    }

    /**
     * Puts File.separator between segments but not before the first or after the last, so
     * ("sdcard", "app", "a.txt") gives "sdcard/app/a.txt" where the separator is '/'. Segments are
     * appended as given, so a segment that already ends in a separator produces a doubled
     * separator.
     */
    public static String buildPath(String... path) {
        StringBuilder url = new StringBuilder();
        for (int i = 0; i < path.length; i++) {
            String s = path[i];
            url.append(s);
            if (i != (path.length - 1)) {
                url.append(File.separator);
            }
        }
        return url.toString();
    }

    /**
     * Creates any missing folders on the path and returns the File whether or not mkdirs succeeds,
     * so callers must check exists() or isDirectory() themselves.
     */
    public static File buildFolderStructureNoException(String... path) {
        File file = new File(buildPath(path));
        if (file.exists()) {
            return file;
        }
        file.mkdirs();
        return file;
    }

    /**
     * Returns the joined path if something already exists there, file or folder, or if mkdirs
     * creates it. Returns null when creation fails.
     */
    public static String buildFolderStructure(String... path) {
        String p = buildPath(path);
        File file = new File(p);
        if (file.exists()) {
            return p;
        }
        boolean created = file.mkdirs();
        if (!created) {
            return null;
        }
        return p;
    }

    public static String readFileNoException(String f) {
        if (f == null) {
            throw new IllegalArgumentException();
        }
        return readFileNoException(new File(f));
    }

    /**
     * Delegates to readFile and turns any IOException into a logged error and a null result. A
     * null argument still throws IllegalArgumentException.
     */
    public static String readFileNoException(File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        try {
            return readFile(file);
        }
        catch (FileNotFoundException ex) {
            JSALogUtil.e("error reading file: " + file, ex);
            return null;
        }
        catch (IOException ex) {
            JSALogUtil.e("error reading file: " + file, ex);
            return null;
        }
    }

    public static String readFile(String f) throws FileNotFoundException, IOException {
        if (f == null) {
            throw new IllegalArgumentException();
        }
        return readFile(new File(f));
    }

    /**
     * Reads the whole file as text through FileReader, which decodes with the platform default
     * charset. It copies up to 1024 chars per read into the buffer until read returns -1. An empty
     * file gives an empty string.
     */
    public static String readFile(File file) throws FileNotFoundException, IOException {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        StringBuffer contents = new StringBuffer(1000);
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try {
            char[] buffer = new char[1024];
            int numRead;
            while((numRead = reader.read(buffer)) != -1){
                contents.append(buffer, 0, numRead);
            }
        }
        finally {
            // A failure while closing is ignored, so it cannot replace the content already read or
            // an exception thrown by the read loop.
            try {
                reader.close();
            }
            catch (IOException ex) {
                //empty
            }
        }
        return contents.toString();
    }

    /**
     * Copies the stream into memory one byte at a time. The input is closed even when reading
     * fails; in that case the error is logged and rethrown. The returned stream holds every byte
     * read, so a large input occupies that much memory.
     */
    public static ByteArrayOutputStream readFileStream(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            int byt;
            while ((byt = is.read()) != -1) {
                bos.write(byt);
            }
        }
        catch (IOException ex) {
            JSALogUtil.e("error reading file stream", ex, JSAFileUtil.class);
            throw ex;
        }
        finally {
            is.close();
        }
        return bos;
    }

    @Deprecated
    public static void copyFile(String src, String dest) throws IOException {
        copyFile(new File(src), new File(dest));
    }

    /**
     * Creates the destination if it is missing, then transfers inChannel.size() bytes starting at
     * position 0. FileOutputStream truncates an existing destination first. Both channels are
     * closed in finally whatever happens.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!dst.exists()) {
                dst.createNewFile();
            }
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            if (inChannel != null) inChannel.close();
            if (outChannel != null) outChannel.close();
        }
    }

    /**
     * Writes the stream to the named file in 1024-byte chunks. The caller's input stream is closed
     * here as well as the output, so src must not be reused afterwards. The loop stops on a read
     * of 0 as well as on -1.
     */
    public static void copyFile(InputStream src, String dest) throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            if (src != null) src.close();
            if (out != null) out.flush();
            if (out != null) out.close();
        }
    }

    /**
     * Same copy loop, but into a stream the caller supplies. This method closes src and flushes
     * and closes dest, so it takes ownership of both streams.
     */
    public static void copyFile(InputStream src, OutputStream dest) throws IOException {
        try {
            byte[] buf = new byte[1024];
            int len;
            while ((len = src.read(buf)) > 0) {
                dest.write(buf, 0, len);
            }
        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            if (src != null) src.close();
            if (dest != null) dest.flush();
            if (dest != null) dest.close();
        }
    }

    /**
     * Returns false on any IOException from moveFile, without logging it. An
     * IllegalArgumentException for null arguments still propagates.
     */
    public static boolean moveFileNoException(File src, File dst) {
        try {
            return moveFile(src, dst);
        }
        catch (IOException ex) {
            return false;
        }
    }

    /**
     * Returns true without touching the disk when both Files are equal or resolve to the same
     * canonical path, so a file is never copied onto itself. Otherwise it tries renameTo, which
     * can fail across volumes, and falls back to copyFile and deleting the source. After the
     * fallback the result only says whether the delete succeeded; the copy has already happened.
     */
    public static boolean moveFile(File src, File dst) throws IOException {
        if (src == null || dst == null) {
            throw new IllegalArgumentException("source or destination invalid: " + src + " " + dst);
        }
        if (src.equals(dst)) {
            return true;
        }
        if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
            return true;
        }
        boolean success = src.renameTo(dst);
        if (success) {
            return true;
        }
        copyFile(src, dst);
        return src.delete();
    }

    public static void copySplitAssetFile(Context context, String[] fname, String dst) throws IOException {
        copySplitAssetFile(context, fname, new File(dst));
    }

    /**
     * Concatenates the named assets, in array order, into one destination file, so parts split
     * across several assets are joined back together. The destination is created or truncated
     * once. Each asset stream is closed before the next opens, and the output is closed even if an
     * asset fails.
     */
    public static void copySplitAssetFile(Context context, String[] fname, File dst) throws IOException {
        if (context == null || fname == null || dst == null) {
            throw new IllegalArgumentException();
        }

        AssetManager assetManager = context.getAssets();

        FileOutputStream fos = new FileOutputStream(dst);
        try {
            for (String aFname : fname) {
                InputStream in = assetManager.open(aFname, AssetManager.ACCESS_RANDOM);
                try {
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        fos.write(buf, 0, len);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Note: does not check file type
     */
    public static boolean exists(String... path) {
        String p = buildPath(path);
        File file = new File(p);
        return file.exists();
    }

    /**
     * Returns p when it names an existing directory. Otherwise it drops the last path segment and
     * returns that parent if it is a directory, else null. For example, "/data/app/file.txt" with
     * an existing folder "/data/app" gives "/data/app". The split pattern escapes a backslash
     * separator because split takes a regular expression.
     */
    public static String resolveWorkingDirectory(String p) {
        File directoryCheckFile = new File(p);
        if (directoryCheckFile.exists() && directoryCheckFile.isDirectory()) {
            return p;
        }
        ArrayList<String> pathItems = JSAArrayUtil.toArrayList(p.split(File.separatorChar == '\\' ? "\\\\" : File.separator));
        pathItems.remove(pathItems.size() - 1);
        String pp = buildPath(pathItems.toArray(new String[0]));
        directoryCheckFile = new File(pp);
        if (directoryCheckFile.isDirectory()) {
            return pp;
        }
        return null;
    }

    /**
     * Returns the result of File.delete, so a non-empty directory is not removed;
     * deleteFileOrDirectory handles whole trees.
     */
    public static boolean deleteFile(String... file) {
        String path = buildPath(file);
        File f = new File(path);
        return f.delete();
    }

    /**
     * @return true if all successful
     */
    public static boolean deleteFileOrDirectory(@NonNull File file) {
        // Deletes children depth first, because File.delete refuses a non-empty directory, then
        // deletes the entry itself. A failed child does not stop the loop. Once success is false
        // it stays false, and the result is false if any child or the entry itself failed.
        boolean dirSuccess = true;
        if (file.isDirectory()) {
            boolean success = true;
            for (File ff: file.listFiles()) {
                if (!deleteFileOrDirectory(ff) || !success) {
                    success = false;
                }
            }
            dirSuccess = success;
        }
        boolean fileSuccess = file.delete();
        return fileSuccess && dirSuccess;

    }

    /**
     * @return true if all successful
     */
    public static boolean emptyDirectory(@NonNull File directory) {
        // Deletes every entry inside the directory but keeps the directory. A null or
        // non-directory argument throws IllegalArgumentException.
        if (directory == null || !directory.isDirectory()) {
            throw new IllegalArgumentException();
        }

        boolean success = true;

        for (File file: directory.listFiles()) {
            if (!deleteFileOrDirectory(file) || !success) {
                success = false;
            }
        }

        return success;
    }

    /**
     * Writes file, returns true if successful
     */
    public static boolean writeFileNoException(String file, String f) {
        if (file == null || f == null) {
            throw new IllegalArgumentException();
        }
        return writeFileNoException(new File(file), f);
    }

    /**
     * Writes file, returns true if successful
     */
    public static boolean writeFileNoException(File file, String f) {
        // writeFile reports write failures as FileNotFoundException, so catching that one type
        // covers both a file that cannot be opened and a write that fails.
        if (file == null || f == null) {
            throw new IllegalArgumentException();
        }
        try {
            writeFile(file, f);
        }
        catch (FileNotFoundException ex) {
            JSALogUtil.e("error writing file: " + file, ex);
            return false;
        }
        return true;

    }

    public static void writeFile(String file, String f) throws FileNotFoundException {
        if (file == null || f == null) {
            throw new IllegalArgumentException();
        }
        writeFile(new File(file), f);
    }

    public static void writeFile(File file, String f) throws FileNotFoundException {
        if (file == null || f == null) {
            throw new IllegalArgumentException();
        }
        // PrintWriter creates or truncates the file and swallows IOExceptions, so checkError is
        // the only way to learn that writing failed. That failure is turned into a
        // FileNotFoundException, and the writer is closed in finally.
        PrintWriter out = new PrintWriter(file);
        try {
            out.write(f);
            if (out.checkError()) {
                throw new FileNotFoundException("error writing file: " + file);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * @deprecated use {@link #getPrimaryExternalStorageBytes()}
     */
    @Deprecated
    public static long getExternalStorageBytes() {
        return getPrimaryExternalStorageBytes();
    }

    /**
     * Gives the total size of the volume holding the primary external storage directory, not the
     * space used by that folder.
     */
    public static long getPrimaryExternalStorageBytes() {
        File path = Environment.getExternalStorageDirectory();
        return getByteCountOnFolderStorageVolume(path);

    }

    @Deprecated
    public static double getFreeExternalStorageKilobytes() {
        return getFreePrimaryExternalStorageKilobytes();
    }

    /**
     * Divided as a double so fractions are kept: 1536 free bytes give 1.5.
     */
    public static double getFreePrimaryExternalStorageKilobytes() {
        double b = getFreeExternalStorageBytes();
        return b / BYTES_PER_KB;
    }

    @Deprecated
    public static double getFreeExternalStorageMegabytes() {
        return getFreePrimaryExternalStorageMegabytes();
    }

    public static double getFreePrimaryExternalStorageMegabytes() {
        double b = getFreeExternalStorageBytes();
        return b / BYTES_PER_MB;
    }

    @Deprecated
    public static double getFreeExternalStorageGigabytes() {
        return getFreePrimaryExternalStorageGigabytes();
    }

    public static double getFreePrimaryExternalStorageGigabytes() {
        double b = getFreeExternalStorageBytes();
        return b / BYTES_PER_GB;
    }

    @Deprecated
    public static long getFreeExternalStorageBytes() {
        return getFreePrimaryExternalStorageBytes();
    }

    public static long getFreePrimaryExternalStorageBytes() {
        File path = Environment.getExternalStorageDirectory();
        return getFreeByteCountOnFolderStorageVolume(path);
    }

    /**
     * Measures the volume that holds the data directory.
     */
    public static long getInternalStorageBytes() {
        File path = Environment.getDataDirectory();
        return getByteCountOnFolderStorageVolume(path);
    }

    public static long getFreeInternalStorageBytes() {
        File path = Environment.getDataDirectory();
        return getFreeByteCountOnFolderStorageVolume(path);
    }

    /**
     * @deprecated use {@link #getByteCountOnFolderStorageVolume(File)}
     */
    @Deprecated
    public static long getByteCount(File file) {
        return getByteCountOnFolderStorageVolume(file);
    }

    /**
     * Gets the byte count on the same storage volume as the specified folder.
     * Warning: this only gets the volume info, not the folder info.
     */
    @SuppressLint("NewApi")
    public static long getByteCountOnFolderStorageVolume(File file) {
        // Multiplies block count by block size; for example, 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000. On API 18 and later the long StatFs getters are used. On older releases
        // the int getters are widened to long before the product, so the multiplication cannot
        // overflow int. The lint suppression covers the newer calls, which the version check
        // guards. A null or missing path throws IllegalArgumentException.
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException();
        }
        StatFs stat = new StatFs(file.getPath());
        long blockSize;
        long totalBlocks;
        if (Build.VERSION.SDK_INT >= 18) {
            totalBlocks = stat.getBlockCountLong();
            blockSize = stat.getBlockSizeLong();
        }
        else {
            totalBlocks = stat.getBlockCount();
            blockSize = stat.getBlockSize();
        }
        return (totalBlocks * blockSize);

    }

    /**
     * @deprecated use {@link #getFreeByteCountOnFolderStorageVolume(File)}
     */
    @Deprecated
    public static long getFreeByteCount(File file) {
        return getFreeByteCountOnFolderStorageVolume(file);
    }

    /**
     * Gets the free byte count on the same storage volume as the specified folder.
     * Warning: this only gets the volume info, not the folder info.
     */
    @SuppressLint("NewApi")
    public static long getFreeByteCountOnFolderStorageVolume(File file) {
        // Same calculation using available blocks, which count only the space usable by
        // applications rather than every free block.
        if (file == null || !file.exists()) {
            throw new IllegalArgumentException();
        }
        StatFs stat = new StatFs(file.getPath());
        long blockSize;
        long availableBlocks;
        if (Build.VERSION.SDK_INT >= 18) {
            availableBlocks = stat.getAvailableBlocksLong();
            blockSize = stat.getBlockSizeLong();
        }
        else {
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();
        }
        return (availableBlocks * blockSize);
    }

    /**
     * Adds up file lengths through all subfolders; folders themselves add nothing. A missing
     * folder counts as 0, while an existing non-directory throws IllegalArgumentException.
     */
    public static long getDirectorySize(File dir) {
        if (dir == null) {
            throw new IllegalArgumentException();
        }
        if (!dir.exists()) {
            return 0;
        }

        if (!dir.isDirectory()) {
            throw new IllegalArgumentException("file is not a directory: " + dir);
        }

        long result = 0;
        File[] fileList = dir.listFiles();
        for (File child : fileList) {
            if (child.isDirectory()) {
                result += getDirectorySize(child);
            }
            else {
                result += child.length();
            }
        }
        return result;
    }

    /**
     * Stores each file under its bare name with no folder path. Two sources with the same name
     * therefore give a duplicate entry, which ZipOutputStream rejects with an exception. Data
     * moves in 2048-byte chunks, and closing zos finishes the archive and closes the underlying
     * file stream.
     */
    public static void zipFiles(Collection<File> source, File destination) throws IOException {
        if (source == null || destination == null) {
            throw new IllegalArgumentException();
        }
        FileOutputStream fos = new FileOutputStream(destination);
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos));
        byte[] data = new byte[2048];

        for (File f: source) {

            FileInputStream fi = new FileInputStream(f);
            BufferedInputStream origin = new BufferedInputStream(fi, 2048);
            ZipEntry entry = new ZipEntry(f.getName());
            zos.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, 2048)) != -1) {
                zos.write(data, 0, count);
            }
            origin.close();

        }
        zos.close();
    }

    /**
     * Defaults to a one-digit index starting at 0, so prefix "log" with extension "txt" tries
     * "log0.txt", "log1.txt" and so on. The %0Nd format grows past N digits when needed, giving
     * "log10.txt" after "log9.txt".
     */
    public static File getNextNonExistentFileInSequence(
            File parentDirectory, String fileNamePrefix, String fileNameExtension) {
        return getNextNonExistentFileInSequence(parentDirectory, fileNamePrefix, 1, fileNameExtension, 0);
    }

    /**
     * Each name is the prefix, then the index zero-padded to indexDigitCount digits, then "." and
     * the extension if one is given. Prefix "img", 3 digits, extension "jpg" and index 7 give
     * "img007.jpg". A null extension adds no dot.
     */
    public static File getNextNonExistentFileInSequence(
            File parentDirectory, final String fileNamePrefix, final int indexDigitCount, final String fileNameExtension, int startIndex) {
        if (parentDirectory == null || fileNamePrefix == null) {
            throw new IllegalArgumentException();
        }
        if (indexDigitCount < 1) {
            throw new IllegalArgumentException("index digit count invalid");
        }
        JSAArrayUtil.GenerationFunction<String> fileGenerator = new JSAArrayUtil.GenerationFunction<String>() {
            @Override
            public String generate(int index) {
                String result = "";
                result += fileNamePrefix;
                result += String.format("%0" + indexDigitCount + "d", index);
                result += fileNameExtension != null ? "." + fileNameExtension : "";
                return result;
            }
        };
        return getNextNonExistentFileInSequence(parentDirectory, fileGenerator, startIndex);
    }

    /**
     * Asks the generator for names from startIndex upward and returns the first one not present in
     * parentDirectory. The returned File is only chosen here, not created.
     */
    public static File getNextNonExistentFileInSequence(
            File parentDirectory, JSAArrayUtil.GenerationFunction<String> fileGenerator, int startIndex) {
        if (parentDirectory == null || fileGenerator == null) {
            throw new IllegalArgumentException();
        }
        if (startIndex < 0) {
            throw new IllegalArgumentException("start index invalid");
        }
        while (true) {
            String result = fileGenerator.generate(startIndex);
            File file = new File(parentDirectory, result);
            if (!file.exists()) {
                return file;
            }
            startIndex++;
        }
    }

    /**
     * Uses the largest unit the value reaches: 1,610,612,736 bytes give "1.50 GB", 1536 give "1.5
     * KB" and 512 give "512 bytes". Locale.ENGLISH keeps the decimal separator a period whatever
     * the device locale.
     */
    public static String humanReadableByteLength(long bytes) {
        if (bytes >= BYTES_PER_GB) {
            return String.format(Locale.ENGLISH, "%.2f GB", (double) bytes / BYTES_PER_GB);
        }
        else if (bytes >= BYTES_PER_MB) {
            return String.format(Locale.ENGLISH, "%.1f MB", (double) bytes / BYTES_PER_MB);
        }
        else if (bytes >= BYTES_PER_KB) {
            return String.format(Locale.ENGLISH, "%.1f KB", (double) bytes / BYTES_PER_KB);
        }
        else {
            return bytes + " bytes";
        }
    }

    /**
     * Compares canonical paths. If resolving either path throws IOException, the caller's
     * conservative value is returned instead. The IllegalArgumentException for null arguments is
     * not caught here.
     */
    public static boolean equalsCanonical(File a, File b, boolean conservative) {
        try {
            if (a == null || b == null) {
                throw new IllegalArgumentException();
            }
            String aCanPath = a.getCanonicalPath();
            String bCanPath = b.getCanonicalPath();
            return aCanPath.equals(bCanPath);
        }
        catch (IOException ex) {
            return conservative;
        }
    }

    /**
     * Checks if the two folders are on the same mountpoint, actually checks if a file with same name
     * as an existing file can be moved from one folder to the other.
     */
    public static boolean isOnSameMountPoint(File a, File b) throws IOException {
        // Creates missing folders and requires both to be readable and writable. It then creates
        // an unused ".testfile" name with a three-digit index in a and renames it to an unused
        // name in b. File.renameTo generally fails between file systems, so a successful rename
        // means both folders share a mount. Both candidate files are deleted afterwards.
        if (a == null || b == null) {
            throw new IllegalArgumentException("folders invalid: " + a + " " + b);
        }
        if (a.exists() && !a.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + a);
        }
        if (b.exists() && !b.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + b);
        }
        if (!a.exists() && !a.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + a);
        }
        if (!b.exists() && !b.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + b);
        }
        if (!a.canRead() || !a.canWrite()) {
            throw new IOException("folder cannot be accessed: " + a);
        }
        if (!b.canRead() || !b.canWrite()) {
            throw new IOException("folder cannot be accessed: " + b);
        }
        final int indexDigitCount = 3;
        final String fileNameExtension = null;
        File aFile = getNextNonExistentFileInSequence(a, ".testfile", indexDigitCount, fileNameExtension, 0);
        File bFile = getNextNonExistentFileInSequence(b, ".testfile", indexDigitCount, fileNameExtension, 0);
        boolean created = aFile.createNewFile();
        if (!created) {
            throw new IOException("folder cannot be written to: " + a);
        }
        boolean renamed = aFile.renameTo(bFile);
        aFile.delete();
        bFile.delete();
        return renamed;
    }

    /**
     * Returns a list of files that are the directories associated with the application storage volumes.
     */
    public static @NonNull List<File> getVolumeFileDirectories(@NonNull Context context) {
        // Starts with the internal files directory, then appends one external files directory per
        // storage volume. ContextCompat can report null for an unavailable volume, and the filter
        // step runs over the combined list before it is returned.
        List<File> result = new ArrayList<>();
        result.add(context.getFilesDir());
        ArrayList<File> externalResults = JSAArrayUtil.toArrayList(ContextCompat.getExternalFilesDirs(context, null));
        result.addAll(externalResults);
        JSAFilterUtil.NonNullFilterFunction<File> function = new JSAFilterUtil.NonNullFilterFunction<>();
        JSAArrayUtil.filterInPlace(result, function);
        return result;
    }

    /**
     * Returns the common root of the two files, or null if such a root does not exist.
     *
     * The files are canonicalized before the root is derived.
     */
    @Nullable
    public static File getCommonRoot(@NonNull File a, @NonNull File b) throws IOException {
        // Canonicalizes both files and returns the last entry of the shared leading run of their
        // level lists. For "/a/b/c" and "/a/d" the levels are [/, /a, /a/b, /a/b/c] and [/, /a,
        // /a/d], so the result is "/a". Returns null when no prefix is shared.
        List<File> aLevels = getFileLevels(a.getCanonicalFile());
        List<File> bLevels = getFileLevels(b.getCanonicalFile());
        List<? extends File> prefixes = JSAArrayUtil.getLongestCommonPrefix(aLevels, bLevels);
        if (prefixes.size() == 0) {
            return null;
        }
        return prefixes.get(prefixes.size() - 1);
    }

    /**
     * Returns a list containing the file levels (path depths), ordered from ancestor to descendant.
     * i.e. /etc/passwd -> [/, /etc, /etc/passwd]
     *
     */
    @NonNull
    public static List<File> getFileLevels(@NonNull File file) {
        // Follows getParentFile to the top, then reverses the list so the root comes first. The
        // path is not canonicalized here, so a relative path stops at its first named segment
        // rather than at the root.
        List<File> result = new ArrayList<>();
        while (file != null) {
            result.add(file);
            file = file.getParentFile();
        }
        Collections.reverse(result);
        return result;
    }

    public static int getFileLevelCount(@NonNull File file) {
        // Counts the same levels without building a list: "/etc/passwd" gives 3.
        int result = 0;
        while (file != null) {
            result++;
            file = file.getParentFile();
        }
        return result;
    }

    /**
     * Returns whether the specified file is descended from the potential ancestor.
     *
     * The files are canonicalized before comparison of their hierarchy.
     *
     * Warning: this may give incorrect results when the potential ancestor is exposed across
     * mount points under the same file name, but as non-logically-connected files.
     */
    public static boolean isAncestor(@NonNull File potentialAncestor, @NonNull File file) throws IOException {
        // A non-directory is never an ancestor. The walk starts at the file's parent, so a folder
        // is not its own ancestor. For "/data" against "/data/x/y" it compares "/data/x", then
        // "/data", and returns true.
        if (!potentialAncestor.isDirectory()) {
            return false;
        }
        potentialAncestor = potentialAncestor.getCanonicalFile();
        file = file.getCanonicalFile();
        while (true) {
            file = file.getParentFile();
            if (file == null) {
                return false;
            }
            if (file.equals(potentialAncestor)) {
                return true;
            }
        }
    }

    /**
     * Returns whether the specified file is descended from the potential ancestor (even across mountpoints).
     *
     * The files are canonicalized before comparison of their hierarchy.
     */
    public static boolean isAncestorAcrossMountPoints(@NonNull File potentialAncestor, @NonNull File file) throws IOException {
        // Tries the plain canonical check first. If that fails and the ancestor and the file's
        // parent turn out to share a mount, false is returned. Otherwise each parent of the file
        // is compared with the ancestor through isSameFileAcrossMountPoints, which writes and
        // deletes test files. isOnSameMountPoint creates the file's parent folder if it is
        // missing.
        if (!potentialAncestor.isDirectory()) {
            return false;
        }
        if (isAncestor(potentialAncestor, file)) {
            return true;
        }
        // check at least one level up from potential ancestor, in case it is "exposed" within its "parent" directory
        if (isOnSameMountPoint(potentialAncestor, file.getParentFile())) {
            return false;
        }
        potentialAncestor = potentialAncestor.getCanonicalFile();
        file = file.getCanonicalFile();
        while (true) {
            file = file.getParentFile();
            if (file == null) {
                return false;
            }
            if (isSameFileAcrossMountPoints(file, potentialAncestor)) {
                return true;
            }
        }
    }

    /**
     * Returns whether the specified files resolve to the same folder path on disk (which may include
     * links, bind mounts etc.), even across mount points.
     *
     * Note: writes random data to a test file in the first folder and checks whether it appears in the second
     */
    public static boolean isSameFolderAcrossMountPoints(@NonNull File a, @NonNull File b) throws IOException {
        // Returns true for equal Files or equal canonical paths before any disk write. Otherwise
        // it creates missing folders and writes a random test string to an unused ".testfile" in
        // a. The result is true only if a file of that name in b holds identical content, which
        // detects links or bind mounts that share storage. The test file in a is deleted in
        // finally.
        if (a == null || b == null) {
            throw new IllegalArgumentException("folders invalid: " + a + " " + b);
        }
        if (a.equals(b)) {
            return true;
        }
        if (a.getCanonicalFile().equals(b.getCanonicalFile())) {
            return true;
        }
        if (a.exists() && !a.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + a);
        }
        if (b.exists() && !b.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + b);
        }
        if (!a.exists() && !a.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + a);
        }
        if (!b.exists() && !b.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + b);
        }
        if (!a.canRead() || !a.canWrite()) {
            throw new IOException("folder cannot be accessed: " + a);
        }
        if (!b.canRead() || !b.canWrite()) {
            throw new IOException("folder cannot be accessed: " + b);
        }
        File aFile = getNextNonExistentFileInSequence(a, ".testfile", 3, null, 0);
        String testData = JSARandomUtil.randomHexString(256);
        writeFile(aFile, testData);
        if (!aFile.exists()) {
            throw new IOException("error writing test file: " + aFile);
        }
        try {
            File bFile = new File(b, aFile.getName());
            if (!bFile.exists()) {
                return false;
            }
            else {
                String readString = readFile(bFile);
                return testData.equals(readString);
            }
        }
        finally {
            aFile.delete();
        }
    }

    /**
     * Returns whether the files/directories have identical folder canonical paths/level,
     * even across mount points.
     */
    public static boolean isSameFileAcrossMountPoints(@NonNull File a, @NonNull File b) throws IOException {
        // Two folders are compared directly, and a folder never matches a non-folder. Two files
        // match when their names are equal and their parent folders pass
        // isSameFolderAcrossMountPoints; file content is not compared.
        if (a.isDirectory() != b.isDirectory()) {
            return false;
        }
        if (a.isDirectory()) {
            return isSameFolderAcrossMountPoints(a, b);
        }
        if (!a.getName().equals(b.getName())) {
            return false;
        }
        return isSameFolderAcrossMountPoints(a.getParentFile(), b.getParentFile());
    }
}
