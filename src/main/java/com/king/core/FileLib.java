/*
 * Gives a native-facing file layer numeric handles for reading packaged assets and reading or
 * writing files under the app's private storage. fileOpen resolves a name to an open source and
 * stores a FileHandle under a new id in a shared concurrent map. fileRead, fileWrite, fileSeek,
 * fileGetSize, flush and fileClose then look the handle up by that id. Callers must open first and
 * close last, and an id of 0 means the open failed. Relative names for storage files, removals and
 * directories all resolve under one private "storage" directory.
 */
package com.king.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.king.core.activityhelper.ActivityHelper;
import com.king.logging.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class FileLib {

    public static final String TAG = FileLib.class.getSimpleName();

    /**
     * Source of handle ids, shared by every open path; getAndIncrement hands each open a distinct
     * id, the first being 10000, so a valid id is never the failure value 0.
     */
    private static AtomicLong mAtomicFreeFileId = new AtomicLong(10000);
    /**
     * Holds each open handle from its open until fileClose removes it; a concurrent map lets
     * handles be looked up while others are being opened or closed.
     */
    private static ConcurrentHashMap<Long, FileHandle> mConcurrentFileMap = new ConcurrentHashMap<>();

    /**
     * The ordinals are the int mode passed to fileOpen: 0 reads, 1 appends and 2 truncates and
     * writes.
     */
    private enum EFileMode {
        FILE_MODE_READ,
        FILE_MODE_WRITE_APPEND,
        FILE_MODE_CREATE_WRITE
    }

    /**
     * Only used for storage files, after fileOpen has made sure the file exists; a read handle
     * gets only an input channel and a write handle gets only an output stream.
     */
    private static long openFile(File file, EFileMode mode) throws FileNotFoundException {
        FileChannel iChannel = null;
        FileOutputStream oStream = null;

        if (mode == EFileMode.FILE_MODE_READ) {
            iChannel = new FileInputStream(file).getChannel();
        }

        if (mode == EFileMode.FILE_MODE_WRITE_APPEND || mode == EFileMode.FILE_MODE_CREATE_WRITE) {
            // CREATE_WRITE passes append=false, so the stream starts at offset 0 of the file that
            // fileOpen just recreated.
            boolean append = mode == EFileMode.FILE_MODE_WRITE_APPEND;
            oStream = new FileOutputStream(file, append);
        }

        final long fileId = mAtomicFreeFileId.getAndIncrement();
        mConcurrentFileMap.put(fileId, new FileHandle(file, iChannel, oStream));
        Logging.logInfo(TAG, "File handle: " + fileId);
        return fileId;
    }

    /**
    * Get the path of the various resources of the current app.
    */

    public static String getAppAPKPath() {
        // Reads through the activity held by ActivityHelper, so it needs an activity to be set.
        return ActivityHelper.getInstance().getActivity().getPackageResourcePath();
    }

    public static long fileOpen(String filename, int mode) {
        Logging.logInfo(TAG, "fileOpen: " + filename);

        long fileId = 0;

        // Runs before any open is tried, so an int outside 0..2 throws
        // ArrayIndexOutOfBoundsException rather than returning 0.
        EFileMode fileMode = EFileMode.values()[mode];

        try {
            // First choice is an asset descriptor, which allows seeking and exact sizes; openFd
            // can fail with IOException, for example when the asset is stored compressed. The
            // asset paths ignore the mode and always give read access.
            AssetFileDescriptor fileDescriptor = ActivityHelper.getInstance().getActivity().getAssets().openFd(filename);
            FileInputStream inputStream = fileDescriptor.createInputStream();
            fileId = mAtomicFreeFileId.getAndIncrement();
            mConcurrentFileMap.put(fileId, new FileHandle(fileDescriptor, inputStream.getChannel()));
            Logging.logInfo(TAG, "File handle: " + fileId);
        } catch (IOException e) {
            Logging.logWarning(TAG, "Failed to open proper descriptor, trying with a stream instead");
            try {
                // A plain asset stream is the second choice; it can be read but has no channel, so
                // fileSeek refuses it.
                InputStream inputStream = ActivityHelper.getInstance().getActivity().getAssets().open(filename);
                fileId = mAtomicFreeFileId.getAndIncrement();
                mConcurrentFileMap.put(fileId, new FileHandle(inputStream));
                Logging.logInfo(TAG, "File handle: " + fileId);
            } catch (IOException e2) {
                Logging.logWarning(TAG, "fileOpen failed, falling back to storage");
                // Try storage

                try {
                    // Like fileRemove and the directory helpers, relative names resolve under the
                    // private storage directory.
                    File file = getFileFromPath(filename);

                    if (fileMode == EFileMode.FILE_MODE_CREATE_WRITE) {
                        // Deleting and then recreating the file empties it before the non-append
                        // stream opens.
                        if (file.exists()) {
                            file.delete();
                        }
                        file.createNewFile();
                    }
                    else if (fileMode == EFileMode.FILE_MODE_WRITE_APPEND) {
                        if (!file.exists()) {
                            file.createNewFile();
                        }
                    }
                    else if (fileMode == EFileMode.FILE_MODE_READ) {
                        if (!file.exists()) {
                            Logging.logWarning(TAG, "fileOpen failed. File does not exist.");
                            // Read mode never creates a file; a missing file returns the 0 failure
                            // id.
                            return 0;
                        }
                    }

                    fileId = openFile(file, fileMode);
                } catch (IOException err) {
                    Logging.logException("fileOpen failed", err);
                }
            }
        }

        return fileId;
    }

    public static void fileClose(long filehandle) {
        Logging.logInfo(TAG, "File close: " + filehandle);
        try {

            // Removing before closing means a second fileClose on the same id finds nothing and
            // only logs a warning.
            FileHandle fileHandle = mConcurrentFileMap.remove(filehandle);

            if (null == fileHandle) {
                Logging.logWarning(TAG, "fileClose got null fileHandle");
                return;
            }

            AssetFileDescriptor fileDescriptor = fileHandle.getFileDescriptor();
            if (null != fileDescriptor) {
                // The closes run in order, and an IOException from one skips the ones after it;
                // the handle has already left the map in either case.
                fileDescriptor.close();
            }

            FileChannel channel = fileHandle.getInputChannel();
            if (null != channel) {
                channel.close();
            }

            OutputStream stream = fileHandle.getOutputStream();
            if (null != stream) {
                stream.close();
            }

            InputStream inputStream = fileHandle.getInputStream();
            if (null != inputStream) {
                inputStream.close();
            }

        } catch (IOException e) {
            Logging.logWarning(TAG, "fileClose failed");
        }
    }

    public static boolean fileRemove(String filename) {
        File file = getFileFromPath(filename);
        if (file.exists()) {
            // Returns false for a missing file as well as for a failed delete.
            return file.delete();
        }
        return false;
    }

    public static int fileGetSize(long filehandle) {
        Logging.logInfo(TAG, "fileGetSize: " + filehandle);
        int size = 0;

        FileHandle fileHandle = mConcurrentFileMap.get(filehandle);

        if (null != fileHandle) {

            if (fileHandle.isAsset()) {
                // For an asset this is the descriptor's declared length, cast to int.
                size = (int)fileHandle.getFileDescriptor().getLength();
            }
            else if (null != fileHandle.getInputStream()) {
                try {
                    // For a stream-only asset, InputStream.available() stands in for the size.
                    size = fileHandle.getInputStream().available();
                } catch (IOException e) {
                    Logging.logException("Getting file size", e);
                }
            }
            else {
                File f = fileHandle.getFile();
                size = (int)f.length();
            }

        }

        return size;
    }

    /**
     * Counts the bytes left between the channel's position and the end of the file or asset, or
     * returns 0 when there is no handle or channel.
     */
    private static long available(long filehandle) {
        Logging.logInfo(TAG, "available: " + filehandle);
        long remain = 0;

        FileHandle fileHandle = mConcurrentFileMap.get(filehandle);
        if (null == fileHandle) {
            return remain;
        }

        FileChannel channel = fileHandle.getInputChannel();
        if (null != channel) {
            try {
                if (fileHandle.isAsset()) {

                    // An asset descriptor can cover a slice of a larger file, so the channel
                    // position is absolute and the end is startOffset + length; with start 4096,
                    // length 1000 and position 4500 the result is 596.
                    final long currentPos = channel.position();
                    final long startPos = fileHandle.getFileDescriptor().getStartOffset();
                    final long endPos = startPos + fileHandle.getFileDescriptor().getLength();

                    // A length of -1 means the length is unknown, and it is passed through as -1
                    // so fileRead does not clip the read.
                    if (-1 == fileHandle.getFileDescriptor().getLength()) {
                        remain = -1;
                    }
                    else if (endPos >= currentPos) {
                        remain = endPos - currentPos;
                        Logging.logInfo(TAG, "remain: " + remain);
                    }
                    else {
                        Logging.logInfo(TAG, "read beyond EOF");
                        remain = 0;
                    }

                }
                else {
                    // Storage files start at offset 0, so the remainder is just the size minus the
                    // position.
                    remain = channel.size() - channel.position();
                    Logging.logInfo(TAG, "channel size=" + channel.size() + ", pos=" + channel.position() + ", remain=" + remain);
                }
            } catch (IOException e) {
                Logging.logException("Available exception", e);
                remain = 0;
            }
        }
        else {
            Logging.logError(TAG, "You shouldn't reach here");
        }

        return remain;
    }

    public static int fileRead(long filehandle, byte[] b) {
        Logging.logInfo(TAG, "fileRead: " + filehandle);

        int bytesRead = 0;

        try {
            FileHandle fileHandle = mConcurrentFileMap.get(filehandle);

            if (null == fileHandle) {
                Logging.logWarning(TAG, "fileRead got null fileHandle");
                return bytesRead;
            }

            {
                FileChannel channel = fileHandle.getInputChannel();

                if (null != channel) {

                    ByteBuffer byteBuffer = ByteBuffer.wrap(b);
                    // The remainder is taken before the read moves the position; reading after the
                    // read would make the clip below wrong.
                    final long bytesRemaining = available(filehandle);
                    // The channel can read past an asset's slice into the bytes that follow it, so
                    // the count is clipped next: with 100 bytes left and a 512-byte array that
                    // fills, 100 is returned.
                    long nRead = channel.read(byteBuffer);

                    // A remainder of 0 clips the read to nothing; -1 (unknown length) does not clip.
                    if (bytesRemaining >= 0 && bytesRemaining < nRead) {
                        Logging.logInfo(TAG, "EOF reached. bytesRead = " + nRead + " bytesRemaining + " + bytesRemaining);
                        nRead = bytesRemaining;
                    }

                    // channel.read returns -1 at end of file, so end of file and a clipped
                    // remainder of 0 both return 0.
                    if (nRead > 0) {
                        byteBuffer.flip();
                        Logging.logInfo(TAG, "offset after read=" + channel.position());
                        Logging.logInfo(TAG, "fileRead successfully read " + nRead + " bytes");
                        bytesRead = (int)nRead;
                    } else {
                        Logging.logWarning(TAG, "fileRead tried but failed");
                    }
                }
                else if (null != fileHandle.getInputStream()) {
                    // InputStream.read gives -1 at the end of the stream; the branch below turns
                    // that into 0, the same "nothing read" result as the channel path.
                    bytesRead = fileHandle.getInputStream().read(b);
                    if (bytesRead > 0) {
                        Logging.logInfo(TAG, "fileRead successfully read " + bytesRead + " bytes");
                    } else {
                        Logging.logWarning(TAG, "fileRead tried but failed");
                        bytesRead = 0;
                    }
                }
                else {
                    Logging.logError(TAG, "Tried to read from null InputStream (file probably opened with write-access)");
                }
            }

        } catch (IOException e) {
            Logging.logWarning(TAG, "fileRead failed");
            bytesRead = 0;
        }

        return bytesRead;
    }

    public static int fileWrite(long filehandle, byte[] b) {
        Logging.logInfo(TAG, "fileWrite: " + filehandle);
        int length = 0;

        try {
            FileHandle fileHandle = mConcurrentFileMap.get(filehandle);

            if (null == fileHandle) {
                Logging.logWarning(TAG, "fileWrite got null fileHandle");
                return length;
            }

            OutputStream stream = fileHandle.getOutputStream();

            if (null != stream) {
                // The whole array is written, so success reports b.length; a failed write reports
                // 0.
                stream.write(b);
                length = b.length;
            }
            else {
                Logging.logError(TAG, "Tried to write to null OutputStream (file probably opened with read-access)");
            }

        } catch (IOException e) {
            Logging.logWarning(TAG, "fileWrite failed");
        }
        return length;
    }

    /**
     * distance is an absolute offset from the start of the file or asset, not a move from the
     * current position.
     */
    public static boolean fileSeek(long filehandle, int distance) {
        Logging.logInfo(TAG, "fileSeek: " + filehandle + ", distance: " + distance);
        boolean success = false;

        try {
            FileHandle fileHandle = mConcurrentFileMap.get(filehandle);

            if (null == fileHandle) {
                Logging.logWarning(TAG, "fileSeek got null fileHandle");
                return success;
            }

            FileChannel channel = fileHandle.getInputChannel();

            if (null != channel) {
                if (null != fileHandle.getFileDescriptor()) {
                    // For a descriptor-backed asset the offset is moved into the slice: with start
                    // offset 4096, distance 10 puts the channel at 4106.
                    final long newPosition = fileHandle.getFileDescriptor().getStartOffset() + distance;
                    channel.position(newPosition);
                }
                else {
                    channel.position(distance);
                }
                success = true;
            }
            else {
                // Stream-only assets and write-only storage handles have no input channel, so the
                // seek fails and returns false.
                Logging.logError(TAG, "Trying to seek in a file which probably is compressed! This is not possible. Either remove the seeking or add the file to the list of extensions which should not be compressed.");
            }

        } catch (IOException e) {
            Logging.logWarning(TAG, "fileSeek failed");
        }

        return success;
    }

    private static File getFileFromPath(String file) {
        String fileName = file;
        // Only a name beginning with '/' is used as given; any other name, the empty string
        // included, is joined under the private "storage" directory, so "save/a.dat" becomes
        // <storage>/save/a.dat.
        if (file.indexOf('/') != 0) {
            File storage = ActivityHelper.getInstance().getActivity().getDir("storage", Context.MODE_PRIVATE);
            fileName = storage.getAbsolutePath() + File.separator + file;
        }
        return new File(fileName);
    }

    public static boolean directoryCreate(String path) {
        File directory = getFileFromPath(path);
        // File.mkdir creates only the last path segment, so it returns false when a parent is
        // missing or the directory already exists.
        return directory.mkdir();
    }

    public static boolean directoryRemove(String path) {
        File directory = getFileFromPath(path);
        // File.delete removes only an empty directory; one that still has files in it stays, and
        // the call returns false.
        return directory.delete();
    }

    public static void flush(long filehandle) {
        try {
            FileHandle fileHandle = mConcurrentFileMap.get(filehandle);

            if (null == fileHandle) {
                Logging.logWarning(TAG, "no file to flush");
                return;
            }

            OutputStream stream = fileHandle.getOutputStream();

            if (null != stream) {
                // Only write handles have an output stream; a read handle just logs an error.
                stream.flush();
            }
            else {
                Logging.logError(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");
            }

        } catch (IOException e) {
            Logging.logWarning(TAG, "flush failed");
        }
    }

    public static void flushAll() {
        // The values view is iterated without locking, so handles opened or closed during the loop
        // may or may not be flushed; each read handle logs an error, and a failure on one handle
        // does not stop the rest.
        Collection<FileHandle> fileHandles = mConcurrentFileMap.values();

        for (FileHandle handle : fileHandles) {
            try {
                OutputStream stream = handle.getOutputStream();
                if (null != stream) {
                    stream.flush();
                }
                else {
                    Logging.logError(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");
                }
            } catch (IOException e) {
                Logging.logWarning(TAG, "flush failed");
            }
        }
    }
}
