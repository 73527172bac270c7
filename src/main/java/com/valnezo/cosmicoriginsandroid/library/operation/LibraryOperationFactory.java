/*
 * Builds each library operation in three fixed steps: construct it with its arguments, let the
 * application graph fill its @Inject fields, then call postConstruct. The order matters because
 * operations such as FolioArchive and FolioPurchase use injected services in doWork, and
 * postConstruct runs only after those fields are set. FolioArchive and FolioPurchase have
 * protected constructors, so code outside this package gets injected instances of them only
 * through these methods.
 */
package com.valnezo.cosmicoriginsandroid.library.operation;

import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating Library Operations.
 * 
 */
@Singleton
public class LibraryOperationFactory
{
	/**
	 * This graph is used for every inject call. The factory holds no other state, so one instance
	 * serves all callers.
	 */
	ObjectGraph _applicationGraph;
	
	@Inject
	public LibraryOperationFactory(ObjectGraph applicationGraph)
	{
		_applicationGraph = applicationGraph;
	}
	
	public LibraryUpdate createUpdate(LibraryModel model)
	{
		LibraryUpdate update = new LibraryUpdate(model);
		// This call must come before postConstruct; skipping it would leave every @Inject field
		// null when the operation runs.
		_applicationGraph.inject(update);
		update.postConstruct();
		return update;
	}

	public SignIn createSignIn(LibraryModel model, String username, String password)
	{
		SignIn signIn = new SignIn(model, username, password);
		_applicationGraph.inject(signIn);
		signIn.postConstruct();
		return signIn;
	}

	public SignOut createSignOut(LibraryModel model)
	{
		SignOut signOut = new SignOut(model);
		_applicationGraph.inject(signOut);
		signOut.postConstruct();
		return signOut;
	}
	
	public Subscribe createSubscribe(LibraryModel model, String subscriptionProductId, PurchasingService.PurchaseResponse purchaseResponse)
	{
		Subscribe subscribe = new Subscribe(model, subscriptionProductId, purchaseResponse);
		_applicationGraph.inject(subscribe);
		subscribe.postConstruct();
		return subscribe;
	}

	public PartDownload createPartDownload(FolioPart<?> part)
	{
		PartDownload pDownload = new PartDownload(part);
		_applicationGraph.inject(pDownload);
		pDownload.postConstruct();
		return pDownload;
	}
	
	public SectionDownload createSectionDownload(Section section)
	{
		SectionDownload sDownload = new SectionDownload(section);
		_applicationGraph.inject(sDownload);
		sDownload.postConstruct();
		return sDownload;
	}
	
	public FolioDownload createFolioDownload(Folio folio)
	{
		FolioDownload fDownload = new FolioDownload(folio);
		_applicationGraph.inject(fDownload);
		fDownload.postConstruct();
		return fDownload;
	}
	
	/**
	 * The purchase keeps the activity for the store call and for its dialogs, so the activity
	 * passed here must remain usable while the operation runs.
	 */
	public FolioPurchase createFolioPurchase(Folio folio, PurchasingActivity activity)
	{
		FolioPurchase fDownload = new FolioPurchase(folio, activity);
		_applicationGraph.inject(fDownload);
		fDownload.postConstruct();
		return fDownload;
	}
	
	public FolioArchive createFolioArchive(Folio folio)
	{
		FolioArchive folioArchive = new FolioArchive(folio);
		_applicationGraph.inject(folioArchive);
		folioArchive.postConstruct();
		return folioArchive;
	}
}
