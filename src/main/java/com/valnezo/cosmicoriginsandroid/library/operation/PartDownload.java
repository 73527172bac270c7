/*
 * Downloads one folio part, checks the downloaded file against the part's MD5 digest, and unzips
 * it into the part's root folder, all as a cancelable, pausable operation whose resume state is
 * kept as a database row. doWork runs the phases in order: it saves the row, downloads into the
 * part's temp file (resuming from the file's current length), validates, extracts, publishes a
 * final full progress update, marks the part installed and deletes the temp file. The byte
 * counter, the expected length and the range-support flag are persisted columns, so a reloaded
 * instance can continue where the file on disk ends. Progress is reported through new Progress
 * objects built with cloneForUpdate. The finally block in doWork deletes the row unless the
 * operation failed and is not failure-terminal.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.distribution.DistributionService;
import com.valnezo.cosmicoriginsandroid.folioview.cache.ArticleCacheUtilities;
import com.valnezo.cosmicoriginsandroid.folioview.controller.NavigationController;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.DistributionException;
import com.valnezo.cosmicoriginsandroid.library.operation.exceptions.PartDownloadException;
import com.valnezo.cosmicoriginsandroid.model.Content;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.persistence.ModelObjectCache;
import com.valnezo.cosmicoriginsandroid.persistence.Persistable;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.persistence.PostConstruct;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.HttpUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Formatter;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Handles the download of a single FolioPart<br>
 * <br>
 * 
 * <dl>
 * <dt>FEATURES</dt>
 * <dd>Cancelable</dd>
 * <dd>Pausable</dd>
 * <dd>Determinate</dd>
 * <dd>FailureTerminal</dd>
 * </dl>
 * 
 */

@DatabaseTable
public class PartDownload extends Operation<PartDownload.Progress> implements Serializable, Persistable,
        PostConstruct {

    private static final long                         serialVersionUID   = 1L;

    public static final String                        PART_ID            = "partId";
    public static final String                        CONTENT_LENGTH     = "contentLength";
    public static final String                        BYTES_DOWNLOADED   = "bytesDownloaded";
    public static final String                        SERVER_SUPPORTS_RANGE = "serverSupportsRange";

    /**
     * Created on the first getDao call and then shared by every instance.
     */
    private static Dao<PartDownload, String>          _dao               = null;

    /**
     * 100 KiB: the chunk size for network reads, for MD5 hashing and for zip extraction, and the
     * buffer size passed for extracted output files.
     */
    protected static final int                        BUFFER_SIZE        = 1024 * 100;

    /**
     * Static so that getDao can build the DAO without an instance; it must be injected before any
     * persist, unpersist or getDao call.
     */
    @Inject
    static PersistenceManager                         _persistenceManager;

    @Inject
    NavigationController                              _navigationController;
    @Inject
    DistributionService                               _distributionService;
    @Inject
    StreamFactory                                     _streamFactory;
    @Inject
    FileUtils                                         _fileUtils;
    @Inject
    ArticleCacheUtilities                             _articleCacheUtilities;

    /**
     * Not a column; when it is null, getPart reloads it from _partId, as happens for an instance
     * read back from the database.
     */
    protected FolioPart<?>                            _part              = null;

    /**
     * The part's local storage id, kept in step with _part by setPart.
     */
    @DatabaseField(columnName = PART_ID)
    protected String                                  _partId;

    /**
     * Starts true so the first request asks for a range beginning at the temp file's length;
     * establishConnection updates it from every response and forces offset 0 when it is false.
     */
    @DatabaseField(columnName = SERVER_SUPPORTS_RANGE)
    private boolean                                   _serverSupportsRange  = true;

    /**
     * Expected length of the whole file in bytes, with 0 meaning unknown; doWork compares it with
     * the bytes on disk to decide whether to download at all.
     */
    @DatabaseField(columnName = CONTENT_LENGTH)
    private long                                      _contentLength     = 0;

    /**
     * Bytes written to the temp file so far: doWork reloads it from the file length, download adds
     * each chunk, and establishConnection uses it as the request offset.
     */
    @DatabaseField(columnName = BYTES_DOWNLOADED)
    private long                                      _bytesDownloaded   = 0;

    /**
     * Static Dao object for simple database access for this class
     * 
     * @return
     * @throws SQLException
     */
    public static Dao<PartDownload, String> getDao() throws SQLException {

        // The first call creates the DAO through the persistence manager; later calls return the
        // same object.
        if (_dao == null) {

            _dao = _persistenceManager.createDao(PartDownload.class);

        }

        return _dao;
    }

    /**
     * Leaves the part unset; getPart can still load it if _partId is filled in afterwards.
     */
    public PartDownload() {
        super(null, true);
        setOperationalAttributes();
    }

    public PartDownload(FolioPart<?> part) {
        super(part, true);
        setPart(part);
        setOperationalAttributes();
    }

    /**
     * The part must not be null, since its id is read at once; the owner is set again only when it
     * is a different object.
     */
    public void setPart(FolioPart<?> part) {
        _part = part;
        _partId = part.getLocalStorageId();
        if (_owner != part) {
            setOwner(part);
        }
    }

    /**
     * createOrUpdate inserts the row on the first call and overwrites it on later calls such as
     * pause, resume and each new connection.
     */
    @Override
    public void persist() throws SQLException {

        _persistenceManager.createTransaction(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and part: %s", getId(),
                        getPart());

                PartDownload.getDao().createOrUpdate(PartDownload.this);

                return null;
            }

        });

    }

    /**
     * Deletes this row in its own transaction; the temp file on disk is left alone.
     */
    @Override
    public void unpersist() throws SQLException {

        _persistenceManager.createTransaction(new Callable<Void>() {

            @Override
            public Void call() throws Exception {

                PartDownload.getDao().delete(PartDownload.this);

                return null;
            }

        });

    }

    @Override
    public void doWork() throws Throwable {
        try {
            // Saves the row before any network work, so a stop during the download leaves a row to
            // resume from.
            persist();

            long t = System.currentTimeMillis();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Size: %s bytes", getPart().getId(), getPart().getDownloadSize());
            // Records the server's current version as installed for this key before downloading;
            // cleanUp sets it back to -1.
            getPart().setInstalledVersion(_key, getPart().getCurrentServerVersion());
            try {
                getPart().persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist part.");
            }
            // Resumes from what is already on disk: a 40,000-byte temp file makes the next request
            // start at byte 40,000.
            if (getPart().getTempFile(_key).exists()) {
                _bytesDownloaded = (int)getPart().getTempFile(_key).length();
            }
    
            // Skips the network only when the file already looks complete: with contentLength
            // 500,000 and 500,000 bytes on disk it goes straight to validate. With contentLength 0
            // it downloads unless the part's size, when not -1, has been reached.
            if ((_contentLength == 0 || _bytesDownloaded < _contentLength)
                    && (_part.getDownloadSize() == -1 || _bytesDownloaded < _part.getDownloadSize())) {
                try {
                    download();                    
                } catch (DistributionException e) {
                    // 416 Range Not Satisfiable: nothing left to download
                    if (e.getResponseCode() != 416) {
                        // Only a 416 is absorbed, so validation runs on the file already on disk;
                        // any other failure leaves doWork and reaches the finally block.
                        throw e;
                    }
                }
            }
            
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Down: %sms", getPart().getId(), System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            try {
                // A missing MD5 algorithm is only logged, so the check is skipped and extraction
                // goes on with an unchecked file.
                validate();
            } catch (NoSuchAlgorithmException e) {
                DpsLog.w(DpsLogCategory.DOWNLOAD, e);
            }
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Val: %sms", getPart().getId(), System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            // Reads the same temp file that was just validated.
            extract();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Extr: %sms", getPart().getId(), System.currentTimeMillis() - t);
            t = System.currentTimeMillis();
            
            
            // The final update sets all three counters to the part's download size, whatever the
            // earlier updates reported, so listeners see every phase as complete.
            long downloadSize = getPart().getDownloadSize();
            // broadcast a final update
            final PartDownload.Progress progress = new Progress(getPart());
            progress._bytesDownloaded = downloadSize;
            progress._bytesValidated = downloadSize;
            progress._bytesExtracted = downloadSize;
            updateProgress(progress);
    
            // Reached only if no phase threw; on an exception the part is not marked installed and
            // the temp file stays for a later attempt, unless validate has deleted it.
            getPart().setInstalled(_key, true);
            
            
            deleteTempFiles();
        } finally {
            // setOperationalAttributes sets _isFailureTerminal to true, so with these attributes
            // the row is deleted on every exit; only with the flag cleared does a failed download
            // keep its row.
            if (!getState().equals(OperationState.FAILED) || _isFailureTerminal) {
                unpersist();
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see com.valnezo.cosmicoriginsandroid.utils.operation.Operation#postConstruct()
     */
    @Override
    public void postConstruct() {
        // Rebuilds progress from the temp file unless the stored progress already shows the part's
        // full download size as downloaded; a rebuild resets validation and extraction to 0.
        super.postConstruct();
        if (getProgress() == null || _part.getDownloadSize() != getProgress().getBytesDownloaded())
            resetProgress();

        // Puts this instance into the DAO's object cache under its id; a SQL error here is logged
        // and does not stop the rest of the setup.
        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(PartDownload.class, getId(), this);

        } catch (SQLException e) {

            DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a PartDownload to the database cache", e);

        }
        DpsLog.d(DpsLogCategory.DOWNLOAD, "now postconstructing partdownload w/ id: %s and part: %s", getId(),
                getPart());
        // Points the progress at the loaded part, including progress that was kept rather than
        // rebuilt above.
        if (getProgress() != null)
            getProgress()._content = getPart();
    }

    @Override
    public synchronized boolean pause() {
        // The row is saved only after the operation has started, so it records the byte count at
        // the moment of the pause.
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Partdownload w/ id: %s and part: %s", getId(), getPart());
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean resume() {
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Partdownload w/ id: %s and part: %s", getId(), getPart());
            // Saves the row again so its stored state matches the resumed operation.
            persistIfStarted();
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean cancel() {
        // A cancelled download deletes its row; a database error is only logged and the call still
        // returns true.
        if (super.cancel()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete PartDownload from the database");
            }
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean suspend() {
        // Like cancel, a suspend deletes the row and logs rather than reports a database error.
        if (super.suspend()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to delete PartDownload from the database");
            }
            return true;
        }
        return false;

    }

    /**
     * Loads the part from its stored id on first use; a failed query is logged, null is returned
     * and the query is tried again on the next call.
     */
    protected FolioPart<?> getPart() {

        if (_part == null && _partId != null) {

            try {
                _part = FolioPart.queryForId(_partId);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem finding the foliopart for partdownload [%s]",
                        this);
            }

        }

        return _part;
    }

    @Override
    protected void cleanUp() {
        // Runs only when the state is not FAILED, so a failed download keeps its temp file and
        // installed version for this key, while other end states clear both.
        if (!getState().equals(OperationState.FAILED)) {
            getPart().setInstalledVersion(_key, -1);
            deleteTempFiles();
        }
    }

    /**
     * Opens a connection at the current offset, rejects non-success codes and any content type
     * other than the expected zip article type, then records range support and total length and
     * saves them.
     */
    private HttpURLConnection establishConnection() throws DistributionException, IOException {

        /* If the server doesn't support range, we need to start at 0 bytes */
        if (!_serverSupportsRange) {
            // When an earlier response ignored ranges, the request restarts from byte 0.
            _bytesDownloaded = 0;
        }
        HttpURLConnection connection = _distributionService.getConnectionForPartDownload(getPart(), _bytesDownloaded);
        connection.connect();

        int responseCode = connection.getResponseCode();
        if (!HttpUtils.isHttpSuccessful(responseCode)) {

            String message = "Failed to download " + getPart();
            connection.disconnect();
            // Disconnects before throwing; the exception carries the response code that doWork
            // checks for 416.
            throw new DistributionException(35, message, null, connection.getURL(),
                    responseCode);

        }

        if (!connection.getContentType().contains("application/vnd.adobe.article+zip")) {
            final StringBuilder builder = new StringBuilder("Failed to download ");
            builder.append(getPart());
            builder.append(" because contentType was: ");
            builder.append(connection.getContentType());
            connection.disconnect();
            throw new DistributionException(45, builder.toString(), null,
                    connection.getURL(), responseCode);
        }

        // Range support is judged only from the response code, through HttpUtils.
        _serverSupportsRange = HttpUtils.canSupportRange(responseCode);
        // getContentLength() returns -1 when the header is missing, which leaves the length
        // unknown (0). For a ranged response it is the length of the remaining bytes, so the
        // offset is added to give the length of the whole file.
        final long length = connection.getContentLength();
        // With offset 200,000 and a ranged body of 300,000 bytes the total is 500,000; a full
        // 500,000-byte body gives 500,000; a missing header gives 0.
        _contentLength = (length < 0) ? 0 : length + (_serverSupportsRange ? _bytesDownloaded : 0);

        try {
            // Saves the new flag and length at once; a database error is only logged, so the
            // download still proceeds.
            this.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem saving the partdownload [%s]", this);
        }

        // The server sent the whole file although an offset was asked for, so counting restarts at
        // 0 and the caller then overwrites the temp file from its start.
        if (!_serverSupportsRange && _bytesDownloaded != 0) {
            _bytesDownloaded = 0;
        }
        return connection;
    }

    /**
     * Handles downloading the part content
     * 
     * @throws PartDownloadException
     */
    private void download() throws DistributionException, PartDownloadException {
        // Streams the response into the temp file and after each chunk publishes progress and
        // checks for pause, cancel or suspend. A pause closes the connection, waits for resume and
        // reconnects at the current byte count; cancel and suspend end the method with an
        // exception.
        final byte data[] = new byte[BUFFER_SIZE];
        InputStream in = null;
        HttpURLConnection conn = null;  
        OutputStream fos = null;
        
        try {
            
            // Open Initial Connection
            try {
                // Connection I/O errors become PartDownloadException code 10 and temp file errors
                // code 20, the same codes used for the reads and writes below.
                conn = establishConnection();
                in = conn.getInputStream();
            } catch (IOException e) {
                String message = "There was a problem establishing a connection to the server for download of "
                        + getPart();
                throw new PartDownloadException(10, message, e);
            }
            
            // Open Temp OutputStream
            try {
                // With bytes already present the file is opened for appending, so data from offset
                // 40,000 is written after the existing 40,000 bytes; at offset 0 the file is
                // truncated.
                if (_bytesDownloaded > 0)
                    fos = _streamFactory.createFileOutputStream(getPart().getTempFile(_key), true);
                else
                    fos = _streamFactory.createFileOutputStream(getPart().getTempFile(_key), false);
            } catch (IOException e) {
                String message = "There was a problem opening the temp file for download of " + getPart();
                throw new PartDownloadException(20, message, e);
            }
            
            int count;
            while (true) {
                try {
                    count = in.read(data);
                } catch (IOException e) {
                    String message = "Failed during download of " + getPart();
                    throw new PartDownloadException(10, message, e);
                }

                if (count == -1)
                    break;

                try {
                    fos.write(data, 0, count);
                } catch (IOException e) {
                    final String message = "Failed during writing of downloaded content from " + getPart();
                    throw new PartDownloadException(20, message, e);
                }

                // Adds the count actually read, which can be less than BUFFER_SIZE.
                _bytesDownloaded += count;

                // Broadcast the new progress
                final PartDownload.Progress progress = (getProgress() != null) ? getProgress() : new PartDownload.Progress(
                        getPart());

                // Each update is a new Progress with only the download count changed; if no
                // progress exists yet, a fresh one sized from the part serves as the template.
                updateProgress(progress.cloneForUpdate(_bytesDownloaded, null, null));
                
                // Holds the same lock as the synchronized pause, resume, cancel and suspend
                // methods while the state is checked and acted on.
                synchronized (this) {
                    if (wasInterrupted()) {
                        
                        // Suspend or Cancel
                        
                        try{
                            // The connection is closed before waiting or throwing, and close
                            // errors are ignored.
                            in.close();
                            conn.disconnect();

                        }catch(IOException e){}
                        
                        if (isPaused()) {

                            // Wait until resume and reconnect
                            try {
                                waitForResume();
                            } catch (InterruptedException e) {
                                // An interrupt during the wait is sorted by state: a cancel runs
                                // cleanUp and throws CancellationException, anything else ends as
                                // a suspension.
                                if (isCancelled()) {
                                    cleanUp();
                                    throw new CancellationException();
                                } else {
                                    throw new SuspensionException();
                                }
                            }

                            try {
                                // Reconnecting requests the range from the current
                                // _bytesDownloaded and keeps writing to the same open output
                                // stream, unless the server ignored the range: its body starts
                                // at byte 0, so the temp file is truncated and written anew.
                                conn = establishConnection();

                                in = conn.getInputStream();
                                if (_bytesDownloaded == 0) {
                                    fos.close();
                                    fos = _streamFactory.createFileOutputStream(getPart().getTempFile(_key), false);
                                }
                            } catch (IOException e) {
                                String message = "There was a problem establishing a connection to the server for download of "
                                        + getPart();
                                throw new PartDownloadException(10, message, e);
                            }

                        } else {

                            // Without a pause, a cancel clears the installed version and temp file
                            // through cleanUp, while a suspension throws and keeps the temp file
                            // on disk.
                            if (isCancelled()) {
                                cleanUp();
                                throw new CancellationException();
                            } else {
                                throw new SuspensionException();
                            }

                        }

                    }
                }
            }
            
            // If the stream ended short of the total, for example at 499,000 of 500,000 bytes, the
            // download phase is still reported as complete; after a cancel or suspend no such
            // update is sent.
            if (getProgress() != null && getProgress()
                    .getBytesDownloaded() < getProgress().getTotalBytes() && !isCancelled() && !isSuspended()) {
                
                updateProgress(getProgress().cloneForUpdate(getProgress().getTotalBytes(), null, null));
            }
        } finally {
            // Closes whatever streams are current, including ones opened on a reconnect, and
            // ignores close errors.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {}
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
            if (conn != null) {
                conn.disconnect();
            }

        }
    }

    /**
     * Handles verifying the MD5 digest for the temp file
     * 
     * @throws NoSuchAlgorithmException
     * @throws PartDownloadException
     * @throws InterruptedException
     */
    private void validate() throws NoSuchAlgorithmException, PartDownloadException, InterruptedException {
        // Hashes the temp file in BUFFER_SIZE chunks, calling checkForInterruption after each
        // chunk, then compares the lowercase hex digest with the part's stored MD5 value.
        final MessageDigest digest = _streamFactory.getMD5Digest();
        InputStream in = null;

        try {
            File targetFile = getPart().getTempFile(_key);
            in = _streamFactory.createFileInputStream(targetFile);
            final byte data[] = new byte[BUFFER_SIZE];

            int count;
            do {
                count = in.read(data);
                if (count > 0) {
                    digest.update(data, 0, count);
                    checkForInterruption();
                }
            } while (count != -1);

        } catch (IOException e) {
            String message = "There was a problem accessing the local temp file for " + getPart();
            throw new PartDownloadException(20, message, e);

        } finally {
            // Broadcast progress update
            if (getProgress()._bytesValidated < getProgress().getTotalBytes())
                updateProgress(getProgress().cloneForUpdate(null, getProgress().getTotalBytes(), null));
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {}
        }
        final byte[] hash = digest.digest();
        digest.reset();
        // Two hex characters per byte: a 16-byte MD5 digest gives 32 characters; %02x keeps
        // leading zeros and prints a negative byte as its unsigned value, so 0x0a gives "0a" and
        // -1 gives "ff".
        StringBuilder sb = new StringBuilder(2 * hash.length);
        Formatter formatter = new Formatter(sb);
        for (byte b : hash) {
            formatter.format("%02x", b);
        }
        String result = sb.toString();
        formatter.close();

        // The comparison is case-sensitive. On a mismatch the temp file is deleted, so the next
        // attempt starts at byte 0, the UI goes to the library, and the operation fails with code
        // 60.
        if (!result.equals(getPart().getMd5())) {
            try {
                _part.getTempFile(_key).delete();
            } catch (IOException ignore) {}
            _navigationController.gotoLibrary();
            throw new PartDownloadException(60, "MD5 check failed for "
                    + getPart().getId());
        }
    }

    /**
     * Handles extracting the content from the zip to a local directory on the device
     * 
     * @throws PartDownloadException
     * @throws InterruptedException
     */
    private void extract() throws PartDownloadException, InterruptedException {
        // Unzips the temp file entry by entry under the part's root, refusing any entry whose
        // canonical path falls outside the root, and post-processes the Folio.xml entry (matched
        // in any case) once it is fully written.
        StreamFactory.MonitoredInputStream in = null;
        ZipInputStream zIn = null;
        OutputStream fOut = null;
        try {
            in = _streamFactory.createMonitoredFileInputStream(getPart().getTempFile(_key), BUFFER_SIZE);
            zIn = _streamFactory.createZipInputStream(in);
            ZipEntry entry;
            final byte data[] = new byte[BUFFER_SIZE];
            final String rootPath = getPart().getRoot().getCanonicalPath();
            // The trailing separator stops a sibling from matching: with root /data/p1 an entry
            // resolving to /data/p10/x does not start with "/data/p1/" and is rejected.
            final String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;

            while ((entry = zIn.getNextEntry()) != null) {
                String entryName = entry.getName();
                boolean manifest = false;
                if (entryName.equalsIgnoreCase("Folio.xml"))
                    manifest = true;
                File outFile = _fileUtils.createFile(getPart().getRoot().getAbsolutePath() + File.separator
                        + entryName);
                String outPath = outFile.getCanonicalPath();
                // Entries such as "../x" resolve outside the root and stop extraction with code
                // 30; the root itself is accepted, which matters for directory entries.
                if (!outPath.equals(rootPath) && !outPath.startsWith(rootPrefix)) {
                    throw new PartDownloadException(30, "Entry " + entryName + " lies outside the root of "
                            + getPart());
                }

                if (!entry.isDirectory()) {

                    // Parent folders are created here because an archive need not list a directory
                    // entry before the files inside it.
                    outFile.getParentFile().mkdirs();

                    // Any existing file at the path is removed before the entry is written.
                    outFile.delete();

                    try {
                        fOut = _streamFactory.createFileOutputStream(outFile, false, BUFFER_SIZE);
                    } catch (IOException e) {
                        String message = "Problem writing " + getPart() + " to SD storage location.";
                        throw new PartDownloadException(40, message, e);
                    }

                    int count;
                    while ((count = zIn.read(data)) != -1) {
                        try {
                            fOut.write(data, 0, count);
                        } catch (IOException e) {
                            throw new PartDownloadException(40,
                                    "There was a problem writing " + getPart() + " to SD storage.", e);
                        }
                        checkForInterruption();
                    }
                    // The manifest is closed before post-processing so the complete file is read,
                    // and fOut is set to null so it is not closed a second time below.
                    if (manifest) {
                        try {
                            fOut.close();
                            fOut = null;
                        } catch (IOException e) {
                            throw new PartDownloadException(40,
                                    "There was a problem writing " + getPart() + " to SD storage.", e);
                        }

                        _articleCacheUtilities.postProcessManifestFile(outFile, _part.getRoot());
                    }

                    // Closes every other entry's file before the next entry is read.
                    if (fOut != null) {
                        fOut.close();
                    }

                } else {
                    if (!outFile.exists())
                        outFile.mkdirs();
                }

                zIn.closeEntry();
            }
            // Closed explicitly on success; the finally block closes again and ignores errors.
            zIn.close();
            in.close();

        } catch (ZipException e) {
            // Caught before IOException because ZipException is a subclass: a corrupt archive gets
            // code 30, the same as a path outside the root, while other I/O errors get 40.
            throw new PartDownloadException(30, "There was a problem extracting "
                    + getPart(), e);
        } catch (IOException e) {
            throw new PartDownloadException(40, "There was a problem extracting "
                    + getPart(), e);
        } finally {
            try {
                if (zIn != null) {
                    zIn.close();
                }
            } catch (IOException ignore) {}
            try {
                if (fOut != null) {
                    fOut.close();
                }
            } catch (IOException ignore) {}
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignore) {}

            // Broadcast progress update
            if (getProgress()._bytesExtracted < getProgress().getTotalBytes())
                updateProgress(getProgress().cloneForUpdate(null, null, getProgress().getTotalBytes()));
        }
    }

    /**
     * A failure to resolve the temp file is logged only, so finishing or cleanup is never stopped
     * by it.
     */
    private void deleteTempFiles() {
        try {
            getPart().getTempFile(_key).delete();
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e);
        }
    }

    /**
     * Rebuilds progress from the temp file's length with validation and extraction at 0, since
     * doWork runs both of those phases again; if the temp file cannot be resolved, the progress is
     * left as it was.
     */
    private void resetProgress() {
        File tempFile = null;
        try {
            tempFile = getPart().getTempFile(_key);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD,
                    "There was a problem reading the temp progress file for this foliodownload: [%s]", this, e);
        }

        if (tempFile != null) {
            final PartDownload.Progress progress = new Progress(getPart());
            progress._bytesDownloaded = tempFile.length();
            progress._bytesValidated = 0;
            progress._bytesExtracted = 0;
            setProgress(progress);
        }
    }

    /**
     * Both constructors call this after the superclass constructor, so every instance has these
     * flags set.
     */
    private void setOperationalAttributes() {
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
        _isFailureTerminal = true;
    }

    /**
     * Before the operation has started nothing is written, so pausing or resuming it does not
     * create a row.
     */
    private void persistIfStarted() {
        if (_started) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Progress data for the PartDownload operation
     * 
     */
    public static class Progress {

        protected Content<?>      _content         = null;
        /**
         * Fixed when the object is built; the counters are compared with it to decide whether a
         * closing progress update is still needed.
         */
        protected long            _totalBytes      = 0;
        protected long            _bytesDownloaded = 0;
        protected long            _bytesValidated  = 0;
        protected long            _bytesExtracted  = 0;

        /**
         * Creates a Progress object for the specified part
         * 
         */
        public Progress(Content<?> content) {
            // The total is read from the content once, so a later change of the content's size
            // does not alter it.
            _totalBytes = content.getDownloadSize();
            _content = content;
        }

        /**
         * Lets cloneForUpdate keep the original total rather than read the content again.
         */
        protected Progress(long totalBytes, Content<?> content) {
            _totalBytes = totalBytes;
            _content = content;
        }

        /**
         * Returns the Part associated with this Progress object
         * 
         * @return
         */
        public Content<?> getContent() {
            return _content;
        }

        /**
         * Returns the total size of the part download as represented by this Progress object
         * 
         * @return
         */
        public long getTotalBytes() {
            return _totalBytes;
        }

        /**
         * Returns the total number of bytes downloaded so far for the associated part
         * 
         * @return
         */
        public long getBytesDownloaded() {
            return _bytesDownloaded;
        }

        /**
         * Returns the total number of bytes validated so far for the associated part
         * 
         * @return
         */
        public long getBytesValidated() {
            return _bytesValidated;
        }

        /**
         * Returns the total number of bytes extracted so far for the associated part
         * 
         * @return
         */
        public long getBytesExtracted() {
            return _bytesExtracted;
        }

        /**
         * A null argument keeps that counter's current value: cloneForUpdate(null, 500000L, null)
         * copies the downloaded and extracted counts and sets the validated count to 500,000,
         * leaving this object unchanged.
         */
        public Progress cloneForUpdate(final Long downloadBytes, final Long validateBytes, final Long extractBytes) {
            final Progress progress = new Progress(_totalBytes, _content);
            progress._bytesDownloaded = (downloadBytes != null) ? downloadBytes : _bytesDownloaded;
            progress._bytesValidated = (validateBytes != null) ? validateBytes : _bytesValidated;
            progress._bytesExtracted = (extractBytes != null) ? extractBytes : _bytesExtracted;
            return progress;
        }

        @Override
        public Progress clone() {
            // Unlike cloneForUpdate, this reads the total again from the content's current
            // download size.
            final Progress result = new Progress(_content);
            result._bytesDownloaded = _bytesDownloaded;
            result._bytesValidated = _bytesValidated;
            result._bytesExtracted = _bytesExtracted;
            return result;
        }
    }

}
