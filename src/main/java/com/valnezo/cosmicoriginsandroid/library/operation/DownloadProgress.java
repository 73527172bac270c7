/*
 * Holds four byte counters for one download job: the total needed, and how many bytes have been
 * downloaded, validated and extracted. Outside code reads the counters only through getters. The
 * protected setters and the override helper let subclasses and same-package code change them.
 * Updates usually go through cloneForUpdate, which copies the counters into a new object and
 * replaces only the ones passed as non-null. A published instance can then be compared by value
 * against the next one with equals and hashCode.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

/**
 * Basic progress for a download and subsequent work required to launch a Folio.
 * Taken as a whole, the value can be updated with any downloaded bytes, validated
 * bytes, or extracted bytes. These values will be updated over time.
 * 
 */
public class DownloadProgress
{
	/**
	 * All counters start at zero, and nothing here checks that the parts stay within the total or
	 * stay non-negative.
	 */
	private long _totalBytes = 0L;
	private long _bytesDownloaded = 0L;
	private long _bytesValidated = 0L;
	private long _bytesExtracted = 0L;

	/**
	 * Constructs a new DownloadProgress object.
	 * 
	 * @param totalBytes The total bytes to complete the current operation.
	 */
	public DownloadProgress(long totalBytes)
	{
		_totalBytes = totalBytes;
	}

	/**
	 * Sets the total bytes to complete the current operation.
	 * 
	 * @param totalBytes
	 */
	protected void setTotalBytes(long totalBytes)
	{
		_totalBytes = totalBytes;
	}

	/**
	 * Sets the number of bytes downloaded thus far.
	 * 
	 * @param bytesDownloaded
	 */
	protected void setBytesDownloaded(long bytesDownloaded)
	{
		_bytesDownloaded = bytesDownloaded;
	}

	/**
	 * Sets the number of bytes that have been validated.
	 * 
	 * @param bytesValidated
	 */
	protected void setBytesValidated(long bytesValidated)
	{
		_bytesValidated = bytesValidated;
	}

	/**
	 * Sets the number of bytes that have been extracted.
	 * 
	 * @param bytesExtracted
	 */
	protected void setBytesExtracted(long bytesExtracted)
	{
		_bytesExtracted = bytesExtracted;
	}

	/**
	 * The number of bytes needed for the current operation.
	 * 
	 * @return
	 */
	public long getTotalBytes()
	{
		return _totalBytes;
	}

	/**
	 * The number of bytes downloaded thus far.
	 * 
	 * @return
	 */
	public long getBytesDownloaded()
	{
		return _bytesDownloaded;
	}

	/**
	 * The number of bytes that have been validated.
	 * 
	 * @return
	 */
	public long getBytesValidated()
	{
		return _bytesValidated;
	}

	/**
	 * The number of bytes that have been extracted.
	 * 
	 * @return
	 */
	public long getBytesExtracted()
	{
		return _bytesExtracted;
	}

	/**
	 * Folds each 64-bit counter into an int by XORing its high and low halves, then combines the
	 * four with the usual 31 multiplier, so objects that are equal always hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
		result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
		result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
		result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Requires an exact class match, so a subclass instance never equals a plain
		// DownloadProgress even when all four counters agree.
		if (getClass() != obj.getClass())
			return false;
		DownloadProgress other = (DownloadProgress) obj;
		if (_bytesDownloaded != other._bytesDownloaded)
			return false;
		if (_bytesExtracted != other._bytesExtracted)
			return false;
		if (_bytesValidated != other._bytesValidated)
			return false;
		if (_totalBytes != other._totalBytes)
			return false;
		return true;
	}

	/**
	 * Creates an updated DownloadProgress object. Any null argument causes
	 * the corresponding field to be equal to the current field value.
	 * 
	 * @param totalBytes
	 * @param bytesDownloaded
	 * @param bytesExtracted
	 * @param bytesValidated
	 * 
	 */
	public DownloadProgress cloneForUpdate(Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		// Example: starting from total 100 and downloaded 40, cloneForUpdate(null, 60L, null,
		// null) yields total 100 and downloaded 60, with the other counters copied and this object
		// still at 40. Note that the argument order puts extracted before validated.
		DownloadProgress progress = new DownloadProgress((totalBytes != null) ? totalBytes : _totalBytes);
		override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
		return progress;
	}

	/*
	 * A structure used to override this object with values passed in. This does not
	 * modify any state of this object -- instead the target will have its fields
	 * set to the new values.
	 */
	protected void override(DownloadProgress target, Long totalBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated)
	{
		// Each null argument falls back to this object's value, so the target ends up a copy with
		// only the given fields replaced; the total is assigned again even though the constructor
		// already set it.
		target._totalBytes = (totalBytes != null) ? totalBytes : _totalBytes;
		target._bytesDownloaded = (bytesDownloaded != null) ? bytesDownloaded : _bytesDownloaded;
		target._bytesValidated = (bytesValidated != null) ? bytesValidated : _bytesValidated;
		target._bytesExtracted = (bytesExtracted != null) ? bytesExtracted : _bytesExtracted;
	}
}
