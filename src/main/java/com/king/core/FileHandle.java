/*
 * Holds the open objects for one file, with one shape per public constructor: a storage file with
 * its read channel and write stream, an asset descriptor with its read channel, or a bare input
 * stream. Every field a constructor does not take stays null, so callers tell the kind apart by
 * which getters return non-null.
 */
package com.king.core;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * One file opened by FileLib: a storage file (read channel or write stream), an asset with its
 * descriptor and read channel, or a compressed asset that can only be streamed.
 */
public class FileHandle {

    private final File mFile;
    private final FileChannel mInputChannel;
    private final FileOutputStream mOutputStream;
    private final AssetFileDescriptor mFileDescriptor;
    private final InputStream mInputStream;

    public FileHandle(File file, FileChannel inputChannel, FileOutputStream outputStream) {
        this(file, inputChannel, outputStream, null, null);
    }

    public FileHandle(AssetFileDescriptor fileDescriptor, FileChannel inputChannel) {
        this(null, inputChannel, null, fileDescriptor, null);
    }

    public FileHandle(InputStream inputStream) {
        this(null, null, null, null, inputStream);
    }

    /**
     * All three public constructors funnel here and pass null for the fields they do not take, so
     * the final fields are set exactly once.
     */
    private FileHandle(File file, FileChannel inputChannel, FileOutputStream outputStream,
                       AssetFileDescriptor fileDescriptor, InputStream inputStream) {
        mFile = file;
        mInputChannel = inputChannel;
        mOutputStream = outputStream;
        mFileDescriptor = fileDescriptor;
        mInputStream = inputStream;
    }

    public File getFile() {
        return mFile;
    }

    public FileChannel getInputChannel() {
        return mInputChannel;
    }

    public FileOutputStream getOutputStream() {
        return mOutputStream;
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public AssetFileDescriptor getFileDescriptor() {
        return mFileDescriptor;
    }

    /**
     * Only the descriptor decides this, so a compressed asset built from just an InputStream reads
     * false here, the same as a storage file.
     */
    public boolean isAsset() {
        return null != mFileDescriptor;
    }
}
