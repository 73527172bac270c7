package com.valnezo.cosmicoriginsandroid.utils.factories;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A factory for creating IO streams used within the application.
 *
 */
@Singleton
public class StreamFactory {

    /**
     * Construct a new StreamFactory instance.
     */
    @Inject
    public StreamFactory(){ /*a no-op constructor*/ }


    /**
     * Create an InputStream for reading the specified file.
     *
     * @param file      The file to be read.
     *
     * @return          An InputStream that reads data from the specified file.
     *
     * @throws FileNotFoundException    If the file parameter points to a location
     *                                  which does not exist.
     */
    public InputStream createFileInputStream(File file) throws FileNotFoundException{
        // Closing the returned buffered stream also closes the FileInputStream beneath it.
        FileInputStream fis = new FileInputStream(file);
        return new BufferedInputStream(fis);
    }


    /**
     * Create an InputStream for reading the specified file with support for buffered
     * reads.
     *
     * @param file      The file to be read.
     *
     * @param bufferSize The size of the buffer to use for reads.
     * @return An InputStream that reads data from the specified file.
     *
     * @throws FileNotFoundException If the file parameter points to a location
     *                               which does not exist.
     */
    public InputStream createFileInputStream(File file, int bufferSize) throws FileNotFoundException {
        FileInputStream fis = new FileInputStream(file);
        // bufferSize must be positive; BufferedInputStream rejects zero or negative sizes with
        // IllegalArgumentException.
        return new BufferedInputStream(fis, bufferSize);
    }

    /**
     * The counter wraps the buffered stream, so it counts bytes handed to the caller, not bytes
     * the buffer read ahead. Reading 10 bytes gives getBytesRead() 10 however full the buffer got.
     */
    public MonitoredInputStream createMonitoredFileInputStream(File file) throws FileNotFoundException{
        return new MonitoredInputStream(createFileInputStream(file));
    }

    public MonitoredInputStream createMonitoredFileInputStream(File file, int bufferSize) throws FileNotFoundException{
        return new MonitoredInputStream(createFileInputStream(file, bufferSize));
    }


    /**
     * Create a new buffered OutputStream used to write to a file.
     *
     * @param file              The file to write to.
     * @param isAppend          Whether to open the file for append,
     *                          as opposed to overwriting it.
     * @return                  An output stream that writes to the specified file.
     * @throws                  FileNotFoundException if the file parameter points to a location
     *                          that cannot not be opened OR created.
     */
    public OutputStream createFileOutputStream(File file, boolean isAppend)
            throws FileNotFoundException
    {
        FileOutputStream fos = new FileOutputStream(file, isAppend);
        // Written bytes reach the file only when the buffer fills or on flush or close. Closing
        // the returned stream closes the file too.
        return new BufferedOutputStream(fos);
    }

    public OutputStream createFileOutputStream(File file, boolean isAppend, int bufferSize)
            throws FileNotFoundException {
        FileOutputStream fos = new FileOutputStream(file, isAppend);
        // bufferSize must be positive, as in the input variant.
        return new BufferedOutputStream(fos, bufferSize);
    }

    /**
     * Create a ZipInputStream for reading from a Zip archive.
     *
     * @param inStream      An open InputStream that contains a zip archive.
     *
     * @return              A ZipInputStream that allows the caller to controlledly
     *                      read the content of the respective zip archive file.
     */
    public ZipInputStream createZipInputStream(InputStream inStream){
        return new ZipInputStream(inStream);
    }


    /**
     * Get an instance of a message digester to compute MD5 digests.
     *
     * @return              A MessageDigest set to calculate MD5 digests.
     *
     * @throws NoSuchAlgorithmException If the MD5 algorithm is not available.
     */
    public MessageDigest getMD5Digest() throws NoSuchAlgorithmException{
        // Every call returns a new digest. MessageDigest keeps state between updates, so one
        // instance should not be shared across threads.
        return MessageDigest.getInstance("MD5");
    }


    /**
     * An InputStream that counts the number of bytes read from the wrapped stream.
     */
    public static class MonitoredInputStream extends InputStream{
        /**
         * The count is an int and wraps negative past Integer.MAX_VALUE bytes.
         */
        private int _bytesRead;
        private final InputStream _inputStream;


        /**
         * Takes ownership of the wrapped stream, which close() closes.
         */
        public MonitoredInputStream(InputStream inputStream) throws FileNotFoundException{
            _bytesRead = 0;
            _inputStream = inputStream;
        }


        @Override
        public int read() throws IOException{
            // -1 marks end of stream and is not counted.
            int ret = _inputStream.read();
            if(ret != -1)
                _bytesRead++;

            return ret;
        }


        @Override
        public int read(byte[] buffer) throws IOException{
            // Adds the bytes actually returned, not the buffer length: a 1024-byte buffer filled
            // with 300 bytes adds 300, and a return of 0 adds nothing.
            int ret = _inputStream.read(buffer);
            if(ret != -1)
                _bytesRead += ret;

            return ret;
        }


        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException{
            int ret = _inputStream.read(buffer, offset, length);
            if(ret != -1)
                _bytesRead += ret;

            return ret;
        }


        public int getBytesRead(){
            return _bytesRead;
        }


        @Override
        public void close() throws IOException{
            // InputStream.close() itself does nothing; closing the wrapped stream is what releases
            // the file.
            _inputStream.close();
            super.close();
        }
    }
}
