/*
 * Archives a Folio by resetting its stored state and deleting its temp file tree from disk, both
 * inside one persistence transaction. The injected fields must be set before doWork runs, which
 * the factory arranges by injecting right after construction.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.io.File;
import java.util.concurrent.Callable;

import javax.inject.Inject;

/**
 * Operation used to archive a Folio.
 * 
 */
public class FolioArchive extends Operation<Void>
{
	/**
	 * Resolved dependencies
	 */
	@Inject PersistenceManager _persistenceManager;
	@Inject FileUtils _fileUtils;
	
	private Folio _folio;
	
	protected FolioArchive(Folio folio)
	{
		super(folio, true);
		_folio = folio;
	}

	/**
	 * Resets the state of the Folio to be archived and removes any associated
	 * folio assets associated with the Folio from disk.
	 * 
	 * @see com.valnezo.cosmicoriginsandroid.utils.operation.Operation#doWork()
	 */
	@Override
	protected void doWork() throws Throwable
	{
		// Both steps run in the same transaction callable, and _key, inherited from Operation, is
		// handed to the folio calls as is.
		_persistenceManager.createTransaction(new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				// Reset the folio
				_folio.reset(_key);
				
				// Remove the folio's assets
				File tempFile = _folio.getTempFile(_key);
				_fileUtils.recursiveDelete(tempFile, null);
				
				return null;
			}
		});
	}
}
