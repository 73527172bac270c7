/*
 * Loads the metadata of a single article. It opens the Folio.xml file in the article's root
 * directory and parses it into an ArticleDescriptor, then applies that descriptor to the Article
 * inside a persistence transaction. The four collaborators are field-injected, so they must be set
 * before doWork runs. FolioParse creates these operations through its OperationFactory, runs them
 * on its own thread and rethrows any failure they record.
 */
package com.valnezo.cosmicoriginsandroid.model.operation;

import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioReaderException;
import com.valnezo.cosmicoriginsandroid.foliomodel.parser.FolioXmlReader;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.factories.StreamFactory;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import javax.inject.Inject;

/**
 * This operation parses the folio metadata for a Folio Article from the FolioXml configuration file.
 */
public class ArticleParse extends Operation<Void>
{
    @Inject
    FolioXmlReader      _folioXmlReader;

    @Inject
    StreamFactory       _streamFactory;

    @Inject
    FileUtils           _fileUtils;

    @Inject
    PersistenceManager  _persistenceManager;

    private Article     _article;

    public ArticleParse(Article article)
    {
        super(article, true);

        _article = article;
    }

    @Override
    public void doWork() throws
        FileNotFoundException,
        URISyntaxException,
        FolioReaderException,
        Throwable
    {
        try
        {
            File articleRoot = _article.getRoot();
            // Example: a root of /data/a1 gives /data/a1/Folio.xml; the file name is fixed, so an
            // article without that file ends in the FileNotFoundException branch below.
            File descriptorFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
            InputStream descriptorStream = _streamFactory.createFileInputStream(descriptorFile);

            // Parsing happens before the transaction opens, so a malformed file throws here and
            // the article is never modified.
            final ArticleDescriptor parsedArticleDesc = _folioXmlReader.readArticleFolioXml(descriptorStream, articleRoot);

            _persistenceManager.createTransaction(new Callable<Void>()
            {
                public Void call() throws Exception
                {
                    // Only the model update runs inside the transaction, together with the
                    // operation's inherited _key.
                    _article.updateWith(_key, parsedArticleDesc);
                    return null;
                }
                
            });
            
        }
        catch (FileNotFoundException e)
        {
            // Both catches log and then rethrow, so the operation still fails with the original
            // exception rather than completing silently.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Article manifest was not found %s", (Object) null);
            throw e;
        }
        catch (FolioReaderException e)
        {
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Exception thrown while reading folio.");
            throw e;
        }
    }
}
