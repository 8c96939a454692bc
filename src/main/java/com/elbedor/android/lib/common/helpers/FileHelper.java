/*
 * Static helpers that move bytes between HTTP connections, app assets, local files and zip
 * archives, plus recursive delete and size, and filesystem capacity queries. Most file writes
 * funnel into the stream-to-stream copy, which reports the running byte count to an optional
 * listener and polls it for cancellation after each buffer; downloadFile runs its own loop with
 * the same listener contract. The download and copy-to-file paths delete the partly written target
 * on an IOException and rethrow it. Zip creation recurses over directories and feeds each finished
 * file's size into the listener's offset, while unzip checks every entry path against the target
 * directory before writing. No mutable state is shared; the constants only fix timeouts and buffer
 * sizes.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;

import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.common.util.PositionalInputStream;
import com.elbedor.android.lib.ui.listeners.FileDownloadProgressListener;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.CancellationException;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileHelper {
    /**
     * Adds a cancellation poll: the copy and download loops call isCancelled right after each
     * publishProgress and throw CancellationException when it returns true.
     */
    public interface CancelableFileDownloadProgressListener extends FileDownloadProgressListener {
        boolean isCancelled();
    }

    /**
     * Needed by zip because the inner copy restarts its published count at zero for every file;
     * zip calls addToOffset with each finished entry's byte count so the listener can report a
     * running total.
     */
    public interface OffsettableFileDownloadProgressListener extends FileDownloadProgressListener {
        void addToOffset(long offset);
    }

    /**
     * Applied by downloadFile and getUrlContentAsString; getSize sets no timeouts.
     */
    private static final int CONNECTION_TIMEOUT = 60 * 1000; // 60 seconds
    private static final int READ_TIMEOUT = 3 * 60 * 1000; //3 minutes

    /**
     * Buffer for the stream-to-stream copy and for reading assets into memory.
     */
    private static final int COPY_BUFFER_SIZE = 16*1024; // 16KB
    /**
     * Read buffer for network bodies.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 64*1024; // 64KB
    /**
     * Buffer size of the BufferedOutputStream wrapped around every target file this class opens
     * itself.
     */
    private static final int STREAM_BUFFER_SIZE = 1024*1024; // 1MB

    /**
     * Returns the Content-Length header value (-1 when absent), not the number of bytes written,
     * which differ when the body arrives gzip-encoded.
     */
    public static int downloadFile(Uri fromUri, File toFile, CancelableFileDownloadProgressListener listener) throws IOException, CancellationException {
        Logger.v("FileHelper.downloadFile", "from:" + fromUri + ", to:" + toFile);

        URL url;
        HttpURLConnection connection = null;
        InputStream urlInputStream = null;
        PositionalInputStream positionalInputStream;
        InputStream inputStream = null;
        BufferedOutputStream output = null;
        // Reset before connecting, before the loop and after each buffer, so the duration logged
        // on a timeout is the time since the last successful step.
        long start = 0L;
        // a timeout before the connection was established is a connection timeout, afterwards a socket timeout
        boolean connected = false;

        try {
            url = new URL(fromUri.toString());
            connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Accept-Encoding", "gzip");

            start = System.currentTimeMillis();
            connection.connect();
            // Set only after connect returns, so a SocketTimeoutException thrown earlier is tagged
            // as a connection timeout.
            connected = true;

            final int contentLength = connection.getContentLength();

            urlInputStream = connection.getInputStream();
            // Progress is read from this stream, which sits beneath any gzip decoder, so it
            // follows bytes received from the network rather than decompressed bytes.
            positionalInputStream = new PositionalInputStream(urlInputStream);

            String contentEncoding = connection.getHeaderField("Content-Encoding");
            if(contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding)) {
                inputStream = new GZIPInputStream(positionalInputStream);
            }
            else {
                inputStream = positionalInputStream;
            }

            // getLastModified gives 0 when the server sends no Last-Modified header, and that
            // value is then written as the file time.
            final long lastModified = connection.getLastModified();

            // The buffered wrapper becomes the outermost stream, so closing it in the finally
            // block also closes the gzip decoder, the positional stream and the connection stream.
            inputStream = new BufferedInputStream(inputStream);
            output = new BufferedOutputStream(new FileOutputStream(toFile), STREAM_BUFFER_SIZE);

            byte buffer[] = new byte[DOWNLOAD_BUFFER_SIZE];

            int downloaded;
            start = System.currentTimeMillis();
            while(true) {
                try {
                    downloaded = inputStream.read(buffer, 0, buffer.length);
                    if(downloaded == -1) {
                        break;
                    }
                    output.write(buffer, 0, downloaded);
                }
                catch(final InterruptedIOException iioe) {
                    // an interrupted read or write aborts the download
                    throw iioe;
                }

                // The check runs after the buffer has been written, so a cancel takes effect at
                // most one read later; the loop only ends on -1, an exception or cancellation.
                if(listener != null) {
                    listener.publishProgress(positionalInputStream.getPosition() + 1);

                    if(listener.isCancelled()) {
                        throw new CancellationException("Download cancelled!");
                    }
                }

                start = System.currentTimeMillis();
            }

            // Flushing and closing before setLastModified keeps pending buffered bytes from being
            // written after the timestamp is set.
            output.flush();
            output.close();

            toFile.setLastModified(lastModified);

            return contentLength;
        }
        catch(final FileNotFoundException fnfe) {
            // FileNotFoundException can come from opening the target file or, with
            // HttpURLConnection, from a not-found response; it and SocketTimeoutException are
            // IOException subclasses, so these catches must precede the generic one.
            TrackingManager.getInstance().tagEvent("Storage_exception",
                    "file_url", fromUri,
                    "exception_message", fnfe.getMessage());
            delete(toFile);
            throw fnfe;
        }
        catch(final SocketTimeoutException ste) {
            TrackingManager.getInstance().tagEvent(connected ? "Socket_timeout" : "Connection_timeout",
                    "file_url", fromUri,
                    "duration", System.currentTimeMillis() - start,
                    "exception_message", ste.getMessage());
            // The partial target is removed before rethrowing so no truncated file is left behind.
            delete(toFile);
            throw ste;
        }
        catch(final IOException ioe) {
            TrackingManager.getInstance().tagEvent("Generic_exception",
                    "file_url", fromUri,
                    "exception_message", ioe.getMessage());
            delete(toFile);
            throw ioe;
        }
        finally {
            //inputStream is the top-level decorator for all others
            if(output != null) {
                try {
                    // On success output is already closed; this closes it after a failure, and
                    // errors here are swallowed so the original exception propagates.
                    output.close();
                }
                catch(final Throwable e) {}
            }

            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (final Throwable e) {}
            }

            if(connection != null) {
                try {
                    connection.disconnect();
                } catch(final Throwable ignored) {}
            }
        }
    }

    /**
     * Extracts every entry under toDir and returns the total bytes of file entries; the given
     * stream is closed through zipIn in the finally block.
     */
    public static long unzip(InputStream fileToUnzip, File toDir) throws IOException {
        Logger.v("FileHelper.unzip()", "to:" + toDir);
        ZipInputStream zipIn = null;

        long bytesCopied = 0L;

        try {
            zipIn = new ZipInputStream(new BufferedInputStream(fileToUnzip));
            // Resolved once so each entry's canonical path can be compared against it.
            final String canonicalToDir = toDir.getCanonicalPath();
            ZipEntry entry;
            while((entry = zipIn.getNextEntry()) != null) {
                final String filePath = entry.getName();
                final File toFile = new File(toDir, filePath);
                // An entry name using ".." or similar parts that resolve outside toDir aborts the
                // whole extraction; entries already written stay on disk.
                if(!isInsideDir(canonicalToDir, toFile)) {
                    throw new IOException("Zip entry is outside of the target directory: " + filePath);
                }
                int tries = 0;
                while(true) {
                    try {

                        if(entry.isDirectory()) {
                            // mkdirs returns false when the directory already exists, so existence
                            // is checked first to avoid a false failure.
                            if(!toFile.exists() || !toFile.isDirectory()) {
                                if(!toFile.mkdirs()) {
                                    throw new IOException("Could not create directory " + toFile);
                                }
                            }
                        }
                        else {
                            // Reads only to the end of the current entry, and copy leaves zipIn
                            // open so the next getNextEntry still works; copy also creates missing
                            // parent directories, so archives without directory entries extract
                            // correctly.
                            bytesCopied += FileHelper.copy(zipIn, toFile);

                            // ZipEntry.getLastModifiedTime exists only from API 26; on older
                            // devices extracted files keep their write time.
                            if(Build.VERSION.SDK_INT >= 26) {
                                FileTime time = entry.getLastModifiedTime();
                                toFile.setLastModified(time.toMillis());
                            }
                        }
                        break;
                    } catch(final IOException ioe) {
                        tries++;
                        // Only directory creation is retried: the attempt count reaches 5 after
                        // four 10 ms pauses, and the fifth failure is rethrown; a failed file
                        // entry is rethrown at once, its partial file already deleted by copy.
                        if(tries < 5 && entry.isDirectory()) {
                            try {
                                Thread.sleep(10);
                            } catch (final InterruptedException ignored) {}
                        }
                        else {
                            throw ioe;
                        }
                    }
                }
            }
        }
        finally {
            if(zipIn != null) {
                try {
                    zipIn.close();
                }
                catch(final Throwable ignored) {}
            }
        }


        return bytesCopied;
    }

    /**
     * Appending the separator stops a sibling from matching by prefix: with dir "/data/out",
     * "/data/out2/x" fails while "/data/out/x" passes; the equality case admits the directory
     * itself, as for an entry named "./".
     */
    private static boolean isInsideDir(String canonicalDir, File file) throws IOException {
        final String canonicalFile = file.getCanonicalPath();
        final String dirPrefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
        return canonicalFile.equals(canonicalDir) || canonicalFile.startsWith(dirPrefix);
    }

    public static long unzip(File fileToUnzip, File toDir) throws IOException {
        return unzip(new FileInputStream(fileToUnzip), toDir);
    }

    public static long copyAssetsFile(Context context, File fromFile, File toDir) throws IOException {
        BufferedInputStream input = null;
        try {
            // fromFile's path is used as an asset path relative to the assets root, while the
            // target keeps only its last name component, so subdirectories are flattened into
            // toDir.
            input = new BufferedInputStream(context.getAssets().open(fromFile.getPath()));
            File toFile = new File(toDir, fromFile.getName());
            long bytesCopied = copy(input, toFile);

            toFile.setLastModified(fromFile.lastModified());

            return bytesCopied;
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(final Throwable e) {}
            }
        }
    }

    /**
     * Reads the whole asset into memory and decodes it as UTF-8.
     */
    public static String getAssetsFileAsString(Context context, File file) throws IOException {
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(context.getAssets().open(file.getPath()));
            ByteArrayOutputStream sb = new ByteArrayOutputStream();

            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            int read;

            while((read = input.read(buffer)) != -1) {
                sb.write(buffer, 0, read);
            }

            return sb.toString("UTF-8");
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(final Throwable e) {}
            }
        }
    }

    /**
     * Issues a HEAD request and returns Content-Length for a 200 response, otherwise -1;
     * getContentLength itself gives -1 when the header is missing or exceeds the int range, so -1
     * covers those cases too.
     */
    public static long getSize(String url) {
        Logger.v("FileHelper.getSize", url);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("HEAD");
            con.connect();
            // getInputStream throws for error statuses, which sends them to the catch block; other
            // non-200 codes reach the else branch, so both yield -1.
            con.getInputStream().close();
            final int code = con.getResponseCode();
            if(code == HttpURLConnection.HTTP_OK) {
                return con.getContentLength();
            }
            else {
                return -1L;
            }
        } catch(final IOException ioe) {
            ioe.printStackTrace();
            return -1L;
        }
        finally {
            if(con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Reads the entire body into memory and decodes it as UTF-8 regardless of any charset the
     * server declares; gzip is not requested here.
     */
    public static String getUrlContentAsString(URL url) throws IOException {
        HttpURLConnection connection = null;
        BufferedInputStream input = null;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECTION_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();
            input = new BufferedInputStream(connection.getInputStream());

            ByteArrayOutputStream sb = new ByteArrayOutputStream();

            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
            int read;

            while((read = input.read(buffer, 0, buffer.length)) != -1) {
                sb.write(buffer, 0, read);
            }

            return sb.toString("UTF-8");
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(final Throwable e) {}
            }

            if(connection != null) {
                try {
                    connection.disconnect();
                }
                catch(final Throwable e) {}
            }
        }
    }

    public static boolean assetFileExists(String name, Context context) {
        try {
            // Existence is judged only by whether open succeeds.
            context.getAssets().open(name);
            return true;
        }
        catch(final IOException e) {
            return false;
        }
    }

    /**
     * True only when listing the name yields at least one entry, so an empty or missing directory,
     * or a name that lists as empty, gives false.
     */
    public static boolean assetDirExists(Context context, String dirName) {
        try {
            final String[] assets = context.getAssets().list(dirName);
            if(assets.length > 0) {
                return true;
            }
            else {
                return false;
            }
        }
        catch(final IOException ioe) {
            return false;
        }
    }

    public static long copy(File from, File to) throws IOException {
        return copy(from, to, null);
    }

    /**
     * The source's modification time is copied after the inner copy has closed the target, so the
     * final write cannot overwrite it.
     */
    public static long copy(File from, File to, CancelableFileDownloadProgressListener listener) throws IOException, CancellationException {
        BufferedInputStream input = null;
        try {
            input = new BufferedInputStream(new FileInputStream(from));
            long bytesCopied = copy(input, to, listener);

            to.setLastModified(from.lastModified());

            return bytesCopied;
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(final Throwable e) {}
            }
        }
    }

    public static long copy(InputStream inputStream, File toFile) throws IOException {
        return copy(inputStream, toFile, null);
    }

    /**
     * Creates missing parent directories, writes the stream into toFile and deletes it on an
     * IOException; the input stream is not closed here, which unzip relies on.
     */
    public static long copy(InputStream inputStream, File toFile, CancelableFileDownloadProgressListener listener) throws IOException, CancellationException {
        BufferedOutputStream output = null;
        try {
            try {
                final File parentDir = toFile.getParentFile();
                // mkdirs returns false for a directory that already exists, hence the exists check
                // first.
                if(!parentDir.exists() && !parentDir.mkdirs()) {
                    throw new IOException("failed to mkdir file:" + parentDir);
                }

                output = new BufferedOutputStream(new FileOutputStream(toFile), STREAM_BUFFER_SIZE);
                return copy(inputStream, output, listener);
            } catch (final IOException ioe) {
                delete(toFile);
                throw ioe;
            }
        }
        finally {
            if(output != null) {
                try {
                    output.close();
                }
                catch(final Throwable e) {}
            }
        }
    }

    /**
     * Closes only the input it opens; output stays open so zip can keep writing further entries
     * into the same ZipOutputStream.
     */
    public static long copy(File fromFile, OutputStream output, CancelableFileDownloadProgressListener listener) throws IOException, CancellationException {
        BufferedInputStream input = null;

        try {
            input = new BufferedInputStream(new FileInputStream(fromFile));

            return copy(input, output, listener);
        }
        finally {
            if(input != null) {
                try {
                    input.close();
                }
                catch(final Throwable e) {}
            }
        }
    }

    /**
     * Core loop for all copies: the running count is published before each chunk is written, so a
     * cancellation stops without writing that chunk. If reads return 16384, 16384 and 7232 bytes,
     * the listener sees 16384, 32768 and 40000, and 40000 is returned; output is flushed but not
     * closed.
     */
    public static long copy(InputStream input, OutputStream output, CancelableFileDownloadProgressListener listener) throws IOException, CancellationException {
        long copied = 0L;
        byte buffer[] = new byte[COPY_BUFFER_SIZE];
        int i;
        while((i = input.read(buffer)) != -1) {
            copied += i;

            if(listener != null) {
                listener.publishProgress(copied);
                if(listener.isCancelled()) {
                    throw new CancellationException("copy cancelled!");
                }
            }

            output.write(buffer, 0, i);
        }

        output.flush();

        return copied;
    }

    /**
     * listener must be non-null, since every file entry calls addToOffset on it.
     */
    public static <T extends CancelableFileDownloadProgressListener & OffsettableFileDownloadProgressListener> long zip(File from, File to, T listener) throws IOException {
        ZipOutputStream out = null;

        try {
            out = new ZipOutputStream(new FileOutputStream(to));
            final long result = zip(from, out, listener);
            // Closed explicitly so the archive is complete before the timestamp is set; the
            // finally close only matters after a failure.
            out.close();
            to.setLastModified(from.lastModified());
            return result;
        }
        finally {
            if(out != null) {
                try {
                    out.close();
                }
                catch(final IOException e) {}
            }
        }
    }

    public static <T extends CancelableFileDownloadProgressListener & OffsettableFileDownloadProgressListener> long zip(File toZip, ZipOutputStream zipOut, T listener) throws IOException {
        return zip(toZip, zipOut, listener, null);
    }

    /**
     * Entry names are paths relative to absoluteParentDirPath, which defaults to the canonical
     * parent of the top item plus a separator. Zipping /data/logs holding a.txt and sub/b.txt
     * gives entries logs/a.txt and logs/sub/b.txt; directories get no entries of their own, so
     * empty ones are omitted. Returns the sum of file sizes.
     */
    public static <T extends CancelableFileDownloadProgressListener & OffsettableFileDownloadProgressListener> long zip(File toZip, ZipOutputStream zipOut, T listener, String absoluteParentDirPath) throws IOException {
        long zipped = 0L;

        if(absoluteParentDirPath == null) {
            absoluteParentDirPath = toZip.getParentFile().getCanonicalPath() + File.separator;
        }

        if(toZip.isDirectory()) {
            final File[] files = toZip.listFiles();

            // Entries follow listFiles order.
            for(File f : files) {
                zipped += zip(f, zipOut, listener, absoluteParentDirPath);
            }
        }
        else {
            final String fileName = toZip.getCanonicalPath();
            String zipFileName;
            // A file whose canonical path falls outside the base, as through a symbolic link, is
            // stored under its bare name.
            if(fileName.startsWith(absoluteParentDirPath)) {
                zipFileName = fileName.substring(absoluteParentDirPath.length());
            }
            else {
                zipFileName = toZip.getName();
            }
            ZipEntry zipEntry = new ZipEntry(zipFileName);
            zipOut.putNextEntry(zipEntry);
            zipped = copy(toZip, zipOut, listener);
            // Called after the copy so the listener adds the completed file's size to the per-file
            // count that copy restarts from zero.
            listener.addToOffset(zipped);
            zipOut.closeEntry();
        }

        return zipped;
    }

    /**
     * Deletes depth-first and returns false for null or missing files; it stops at the first child
     * that cannot be deleted, leaving the remaining children in place.
     */
    public static boolean delete(File file) {
        if(file == null || !file.exists()) {
            return false;
        }

        if(file.isDirectory()) {
            final File[] containingFiles = file.listFiles();
            // A null listing (an unreadable directory) skips the children, so the final delete
            // then fails on a non-empty directory.
            if(containingFiles != null) {
                if(containingFiles.length > 0) {
                    for(File f : containingFiles) {
                        if(!delete(f)) {
                            return false;
                        }
                    }
                }
            }
        }

        return file.delete();
    }

    /**
     * Sums the sizes of regular files recursively; null, missing, and entries that are neither
     * file nor directory count as 0.
     */
    public static long length(File root) {
        if(root == null || !root.exists()) {
            return 0L;
        }

        if(root.isDirectory()) {
            long sum = 0L;

            for(final File f : root.listFiles()) {
                sum += length(f);
            }

            return sum;
        }

        if(root.isFile()) {
            return root.length();
        }

        return 0L;
    }

    /**
     * Total capacity is block size times block count, e.g. 4096-byte blocks times 1,000,000 blocks
     * gives 4,096,000,000 bytes.
     */
    public static long getFilesystemSizeBytes(File file) {
        StatFs stats = new StatFs(file.getPath());

        return stats.getBlockSizeLong() * stats.getBlockCountLong();
    }

    /**
     * Uses the blocks available to the app, which excludes space reserved for root, so it can be
     * lower than the free block count.
     */
    public static long getFilesystemAvailableBytes(File file) {
        StatFs stats = new StatFs(file.getPath());

        return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }
}
