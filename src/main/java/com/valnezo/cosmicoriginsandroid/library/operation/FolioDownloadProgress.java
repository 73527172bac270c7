/*
 * Extends the byte counters with a stage in the download lifecycle and a count of the bytes
 * actually requested, which may be smaller than the total. New snapshots are made with
 * cloneForUpdate, which lets the base class copy its four counters and then copies the two added
 * fields. equals and hashCode cover all six fields, so two snapshots can be compared by value.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

/**
 * Extended progress for a Folio Download and subsequent work required
 * to launch a Folio. This object is representative of a "Folio Download",
 * although the actual download may be made up of any number of things
 * (such as download and validation tickets).
 * 
 */
public class FolioDownloadProgress extends DownloadProgress
{
	/**
	 * Every new progress object starts in QUOTA_PENDING. Stages change only through setState or
	 * cloneForUpdate, and neither checks their order.
	 */
	public enum State
	{
		/** The download is pending a quota request. */
		QUOTA_PENDING, 
		
		/** The download is pending an entitlement request. */
		QUOTA,
		
		/** The download is pending a metadata request. */
		ENTITLEMENT,
		
		/** The download has a valid quota, entitlements, and metadata. */
		METADATA,
		
		/** The download is currently downloading. */
		DOWNLOADING,
		
		/** The download has completed downloading and is pending nonce validation. */
		NONCE,
		
		/** The download has been completed and validated. */
		COMPLETED
	};
	
	/** The progress token's state */
	private State _state = State.QUOTA_PENDING;
	
	/** 
	 * The actual number of bytes requested for download.
	 * 
	 * This number will never exceed {@link DownloadProgress#getTotalBytes()}, but may be less.
	 * The file may also be a part of a larger payload (such as part of a multi-download ticket).
	 */
	private long _totalRequestedBytes = 0L;
	
	/**
	 * Constructs a new DownloadProgress object.
	 * 
	 * @param totalBytes The total bytes to complete the current operation.
	 */
	public FolioDownloadProgress(long totalBytes)
	{
		// Only the total is set here; the state starts at QUOTA_PENDING and the requested count
		// starts at zero.
		super(totalBytes);
	}
	
	/**
	 * @return The token's state.
	 */
	public State getState()
	{
		return _state;
	}

	/**
	 * @return The actual total number of bytes requested for download.
	 */
	public long getTotalRequestedBytes()
	{
		return _totalRequestedBytes;
	}

	/**
	 * Sets the token's state.
	 * 
	 * @param state
	 */
	protected State setState(State state)
	{
		// There is no transition check, so any stage may follow any other. Returning the argument
		// lets a caller assign and test in one expression.
		_state = state;
		return state;
	}

	/**
	 * Sets the actual total number of bytes requested for download.
	 * 
	 * @param totalRequestedBytes
	 * @return
	 */
	protected long setTotalRequestedBytes(long totalRequestedBytes)
	{
		_totalRequestedBytes = totalRequestedBytes;
		return totalRequestedBytes;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the base hash of the four counters, then mixes in the state's hash (0 if
		// null) and the folded requested-bytes value.
		int result = super.hashCode();
		result = prime * result + ((_state == null) ? 0 : _state.hashCode());
		result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// super.equals already returns false for null and for a different class, so the cast below
		// cannot throw.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		FolioDownloadProgress other = (FolioDownloadProgress) obj;
		if (_state != other._state)
			return false;
		if (_totalRequestedBytes != other._totalRequestedBytes)
			return false;
		return true;
	}

	/**
	 * Creates an updated DownloadProgress object. Any null argument causes
	 * the corresponding field to be equal to the current value.
	 * 
	 * @param totalBytes
	 * @param totalRequestedBytes
	 * @param bytesDownloaded
	 * @param bytesExtracted
	 * @param bytesValidated
	 * @param state
	 * @return
	 */
	public FolioDownloadProgress cloneForUpdate(Long totalBytes, Long totalRequestedBytes, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated, State state)
	{
		// Example: on a DOWNLOADING snapshot with total 500, cloneForUpdate(null, null, 200L,
		// null, null, State.NONCE) yields total 500, downloaded 200 and state NONCE, with
		// everything else copied. The argument order is total, requested, downloaded, extracted,
		// validated, state.
		FolioDownloadProgress progress = new FolioDownloadProgress((totalBytes != null) ? totalBytes : getTotalBytes());
		
		// Call updates for super objects
		super.override(progress, totalBytes, bytesDownloaded, bytesExtracted, bytesValidated);
		
		// Call this broken down method so other objects that extend this one
		// won't forget to update these values.
		override(progress, totalRequestedBytes, state);
		return progress;
	}

	/*
	 * A structure used to override this object with values passed in. This does not
	 * modify any state of this object -- instead the target will have its fields
	 * set to the new values.
	 */
	protected void override(FolioDownloadProgress target, Long totalRequestedBytes, State state)
	{
		// Applies the same null-means-keep rule as the base override to the two fields this class
		// adds.
		target._totalRequestedBytes = (totalRequestedBytes != null) ? totalRequestedBytes: _totalRequestedBytes;
		target._state = (state != null) ? state : _state;
	}
}
