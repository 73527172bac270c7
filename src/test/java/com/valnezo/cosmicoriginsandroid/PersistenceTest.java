/*
 * Writes the library model through its own persistence, simulates a new process with restart() and
 * checks what the rebuilt graph reads back. listed() and metadata() give a folio's list fields and
 * its sections and articles. writeLibrary adds the folio and a subscription under a registered
 * key, and writeRunningDownload leaves a download row in the ACTIVE state. The tests cover
 * round-tripped fields and object identity in the cache, a download restored as PAUSED, operations
 * that end being dropped, stale ModificationKeys being refused, later updates surviving and an
 * ended subscription being kept. The last test checks that the raw ormlite config matches what
 * OrmLiteConfigUtil generates for the persisted classes.
 */
package com.valnezo.cosmicoriginsandroid;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.library.operation.Subscribe;
import com.valnezo.cosmicoriginsandroid.model.Article;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.FolioPart;
import com.valnezo.cosmicoriginsandroid.model.OtherFolioPart;
import com.valnezo.cosmicoriginsandroid.model.ScrollPosition;
import com.valnezo.cosmicoriginsandroid.model.Section;
import com.valnezo.cosmicoriginsandroid.model.Subscription;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.SectionDescriptor;
import com.valnezo.cosmicoriginsandroid.purchasing.Product;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingService;
import com.valnezo.cosmicoriginsandroid.purchasing.Receipt;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.Version;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The library survives a restart: what the model writes through its own persistence is read back by a
 * fresh open helper, object cache and graph, with its state, and keys stay bound to their operations.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistenceTest {

    /**
     * After each restart the folio is looked up under this id in getFolios().
     */
    private static final String FOLIO_ID = "issue-07";
    private static final String SUBSCRIPTION_ID = "com.valnezo.cosmicorigins.subscription.monthly";

    @After
    public void tearDown() throws Exception {
        AppHarness.reset();
    }

    /** A new process: the database helper and DAOs let go, then the application builds a new graph. */
    private static void restart() throws Exception {
        AppHarness.reset();
        // onCreate runs again on the same application object, so everything read afterwards is
        // loaded from storage, not carried over in memory.
        MainApplication.getApplication().onCreate();
    }

    /** The folio as the issue list gives it. */
    private static FolioDescriptor listed() {
        FolioDescriptor fd = new FolioDescriptor();
        fd.id = FOLIO_ID;
        fd.magazineTitle = "Cosmic Origins";
        fd.folioNumber = "No. 7";
        fd.productId = "com.valnezo.cosmicorigins.issue07";
        fd.isFree = true;
        // Read back through getCurrentServerVersion after the restart.
        fd.serverVersion = 3;
        fd.downloadSize = 5000L;
        fd.coverDate = new Date(1700000000000L);
        // Compared with equals after the restart, so the read-back value must match field by
        // field.
        fd.targetDimensions = new TargetDimension(1024, 768);
        fd.targetViewerVersion = new Version(25, 1, 0);
        return fd;
    }

    /** The folio's metadata: a named section, two articles out of order and the shared resources. */
    private static FolioDescriptor metadata() {
        FolioDescriptor fd = new FolioDescriptor();
        // Same id as listed(), so updateWith applies this metadata to that folio.
        fd.id = FOLIO_ID;
        fd.description = "Where the stars come from";
        SectionDescriptor news = new SectionDescriptor();
        news.name = "news";
        news.serverVersion = 3;
        fd.sectionDescriptors.add(news);
        // first-light has index 1 and welcome has index 0, the reverse of list order, so the
        // read-back order shows the articles are sorted by index.
        fd.articleDescriptors.add(article("first-light", "news", 1, SupportedOrientations.PORTRAIT_ONLY));
        fd.articleDescriptors.add(article("welcome", "", 0, SupportedOrientations.BOTH));
        // No section, index or orientations; it reads back as an OtherFolioPart in the "" section.
        fd.articleDescriptors.add(article("HTMLResources", null, null, null));
        return fd;
    }

    private static ArticleDescriptor article(String id, String section, Integer index, SupportedOrientations orientations) {
        ArticleDescriptor ad = new ArticleDescriptor();
        ad.id = id;
        ad.section = section;
        ad.index = index;
        ad.serverVersion = 3;
        ad.downloadSize = 1000L;
        // md5 and title come from the id, so each read-back value names its article, for example
        // "first-light" gives "md5-first-light" and "FIRST-LIGHT".
        ad.md5 = "md5-" + id;
        ad.title = id.toUpperCase();
        ad.orientations = orientations;
        return ad;
    }

    /** Writes the folio with its parts and a running subscription through the library model. */
    private static Folio writeLibrary(KeyHolder libraryKey) throws Exception {
        LibraryModel library = AppHarness.get(LibraryModel.class);
        FolioFactory factory = AppHarness.get(FolioFactory.class);
        // The key must be registered before the model calls below that take it;
        // staleKeysAreRefused shows that a completed key is refused.
        library.registerOperation(libraryKey);

        Folio folio = factory.createFolio(listed());
        library.addFolios(libraryKey.key, Arrays.asList(folio));
        // true means the metadata changed the folio.
        assertTrue(folio.updateWith(libraryKey.key, metadata()));
        // No end date, so the library counts itself subscribed after the restart.
        Receipt receipt = new Receipt(Product.Type.SUBSCRIPTION, SUBSCRIPTION_ID, new Date(1690000000000L), null, "receipt");
        library.addSubscriptions(libraryKey.key, Arrays.asList(factory.createSubscription(receipt)));
        // One persist after all the changes, so the restart reads the folio, its parts and the
        // subscription.
        library.persist();
        return folio;
    }

    /**
     * A download that was running when the process ended: the row run() and doWork's first persist leave
     * (ACTIVE, the queued section), and the folio naming it as its operation.
     */
    private static FolioDownload writeRunningDownload(Folio folio) throws Exception {
        FolioDownload download = AppHarness.get(LibraryOperationFactory.class).createFolioDownload(folio);
        assertTrue(download.addSection(folio.getSections().get("news")));
        // Moves the state straight from INITIALIZED to ACTIVE without running, leaving the row a
        // running download would leave.
        assertTrue(download.compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE));
        download.persist();
        // The model is persisted as well, so the stored folio row names the download as its
        // operation.
        AppHarness.get(LibraryModel.class).persist();
        return download;
    }

    @Test
    public void libraryIsReadBackAfterRestart() throws Exception {
        Folio written = writeLibrary(new KeyHolder());
        // Set after writeLibrary has persisted, so the folio must be persisted again for the
        // position to survive.
        written.setScrollPosition(new ScrollPosition(120, 1, 1, 1), null, false);
        written.persist();

        restart();
        LibraryModel library = AppHarness.get(LibraryModel.class);
        Folio folio = library.getFolios().get(FOLIO_ID);
        // A different object, which shows the folio was read from storage.
        assertNotSame(written, folio);
        assertEquals(1, library.getFolios().size());
        assertEquals("Cosmic Origins", folio.getMagazineTitle());
        assertEquals("Where the stars come from", folio.getDescription());
        assertEquals(3, folio.getCurrentServerVersion());
        assertEquals(5000L, folio.getDownloadSize());
        assertEquals(new Date(1700000000000L), folio.getCoverDate());
        assertEquals(new TargetDimension(1024, 768), folio.getTargetDimensions());
        assertEquals(new Version(25, 1, 0), folio.getTargetViewerVersion());
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, folio.getSupportedOrientations());
        assertEquals(new ScrollPosition(120, 1, 1, 1), folio.getScrollPosition());
        // No operation was stored for the folio, so it can still be downloaded.
        assertTrue(folio.canDownload());

        // Sections, articles in index order and the other part, each the one cached object of its row.
        assertEquals(new HashSet<String>(Arrays.asList("", "news")), folio.getSections().keySet());
        Section news = folio.getSections().get("news");
        List<String> articleIds = new ArrayList<String>();
        for (Article article : folio.getArticles()) {
            articleIds.add(article.getId());
        }
        // Sorted by index: welcome (0) before first-light (1).
        assertEquals(Arrays.asList("welcome", "first-light"), articleIds);
        Article firstLight = folio.getArticles().get(1);
        assertEquals("FIRST-LIGHT", firstLight.getTitle());
        assertEquals("md5-first-light", firstLight.getMd5());
        assertSame(folio, firstLight.getFolio());
        assertSame(news, firstLight.getSection());
        assertSame(firstLight, news.getPartsMap().get("first-light"));
        // A query by id returns the same cached instance, not a second copy of the row.
        assertSame(firstLight, FolioPart.queryForId(firstLight.getLocalStorageId()));
        assertTrue(folio.getPartsMap().get("HTMLResources") instanceof OtherFolioPart);
        assertSame(folio.getSections().get(""), folio.getPartsMap().get("HTMLResources").getSection());
        assertSame(folio, Folio.getDao().queryForId(folio.getLocalStorageId()));

        // The subscription, and the library knows it is subscribed.
        Subscription subscription = library.getSubscriptions().values().iterator().next();
        assertEquals(SUBSCRIPTION_ID, subscription.getProductId());
        assertEquals(new Date(1690000000000L), subscription.getStartDate());
        assertNull(subscription.getEndDate());
        assertTrue(library.isCurrentlySubscribed());
    }

    @Test
    public void interruptedDownloadComesBackPausedAndCanBeCancelled() throws Exception {
        Folio written = writeLibrary(new KeyHolder());
        String downloadId = writeRunningDownload(written).getId();

        restart();
        Folio folio = AppHarness.get(LibraryModel.class).getFolios().get(FOLIO_ID);
        // The restored download is again the folio's current state-changing operation.
        FolioDownload download = (FolioDownload) folio.getCurrentStateChangingOperation();
        assertEquals(downloadId, download.getId());
        // Written as ACTIVE but read back as PAUSED.
        assertEquals(OperationState.PAUSED, download.getState());
        assertSame(folio, download.getOwner());
        assertTrue(folio.isDownloading());
        assertFalse(folio.canDownload());
        // The queued section is back in the queue.
        assertTrue(download.removeSection(folio.getSections().get("news")));
        assertTrue(download.addSection(folio.getSections().get("news")));

        // Cancelling resets the folio with the key the restored operation was given.
        assertTrue(download.cancel());
        assertNull(folio.getCurrentStateChangingOperation());
        assertTrue(folio.canDownload());
        // Cancelling also deletes the download's stored row.
        assertNull(FolioDownload.getDao().queryForId(downloadId));

        // A second restart shows the cleared operation was stored, not only set in memory.
        restart();
        folio = AppHarness.get(LibraryModel.class).getFolios().get(FOLIO_ID);
        assertNull(folio.getCurrentStateChangingOperation());
        assertTrue(folio.canDownload());
    }

    /** A state-changing operation that ends on a stored folio is gone from it after a restart. */
    @Test
    public void endedOperationIsNotRestored() throws Exception {
        Folio written = writeLibrary(new KeyHolder());
        FolioDownload download = writeRunningDownload(written);
        // Lets background work settle before the folio ends the operation.
        AppHarness.awaitBackgroundIdle();
        written.operationComplete(download);

        restart();
        assertNull(AppHarness.get(LibraryModel.class).getFolios().get(FOLIO_ID).getCurrentStateChangingOperation());
    }

    @Test
    public void staleKeysAreRefused() throws Exception {
        KeyHolder libraryKey = new KeyHolder();
        Folio folio = writeLibrary(libraryKey);
        Section news = folio.getSections().get("news");
        Article welcome = folio.getArticles().get(0);

        // The library's key opens its folios and their parts while its operation runs, and not once it is done.
        welcome.setInstalled(libraryKey.key, true);
        // Ending the operation makes its key stale for the folio and its parts.
        AppHarness.get(LibraryModel.class).operationComplete(libraryKey);
        assertRefused(folio, news, welcome, libraryKey.key);

        // Likewise the key a folio gives the operation registered with it.
        KeyHolder folioKey = new KeyHolder();
        // The folio hands the holder its own key, as the library did in writeLibrary.
        folio.registerOperation(folioKey);
        folio.setInstalled(folioKey.key, true);
        folio.operationComplete(folioKey);
        assertRefused(folio, news, welcome, folioKey.key);

        restart();
        folio = AppHarness.get(LibraryModel.class).getFolios().get(FOLIO_ID);
        // Changes made with keys that are now stale survive the restart, and the old folio key is
        // still refused afterwards.
        assertTrue(folio.isInstalled());
        assertTrue(folio.getArticles().get(0).isInstalled());
        assertRefused(folio, folio.getSections().get("news"), folio.getArticles().get(0), folioKey.key);
    }

    @Test
    public void laterUpdatesAreKeptAfterRestart() throws Exception {
        KeyHolder firstSession = new KeyHolder();
        Folio written = writeLibrary(firstSession);
        // Marked installed with the first session's key, which the next session never uses.
        written.getArticles().get(0).setInstalled(firstSession.key, true);
        written.persist();

        restart();
        LibraryModel library = AppHarness.get(LibraryModel.class);
        KeyHolder libraryKey = new KeyHolder();
        // A fresh key for the new session, registered before the update below uses it.
        library.registerOperation(libraryKey);
        // The server now lists one new article only: the installed one stays, marked for deletion, the
        // others go.
        FolioDescriptor update = new FolioDescriptor();
        update.id = FOLIO_ID;
        // The update lists only deep-field, in news at index 2.
        update.articleDescriptors.add(article("deep-field", "news", 2, SupportedOrientations.BOTH));
        assertTrue(library.getFolios().get(FOLIO_ID).updateWith(libraryKey.key, update));
        library.persist();

        restart();
        library = AppHarness.get(LibraryModel.class);
        Folio folio = library.getFolios().get(FOLIO_ID);
        // first-light and HTMLResources are gone; welcome stays only because it was installed.
        assertEquals(new HashSet<String>(Arrays.asList("welcome", "deep-field")), folio.getPartsMap().keySet());
        Article welcome = folio.getArticles().get(0);
        assertEquals("welcome", welcome.getId());
        assertTrue(welcome.isInstalled());
        // The kept article reads back with server version -1.
        assertEquals(-1, welcome.getCurrentServerVersion());
        // news now holds only deep-field.
        assertEquals(new HashSet<String>(Arrays.asList("deep-field")), folio.getSections().get("news").getPartsMap().keySet());
    }

    @Test
    public void endedSubscriptionIsKeptAfterRestart() throws Exception {
        writeLibrary(new KeyHolder());

        restart();
        final LibraryModel library = AppHarness.get(LibraryModel.class);
        // The same product as the stored subscription, now with an end date.
        Receipt ended = new Receipt(Product.Type.SUBSCRIPTION, SUBSCRIPTION_ID, new Date(1690000000000L),
                new Date(1710000000000L), "receipt");
        Subscribe subscribe = AppHarness.get(LibraryOperationFactory.class).createSubscribe(library, SUBSCRIPTION_ID,
                new PurchasingService.PurchaseResponse(PurchasingService.Response.OK, ended));
        // Started on the shared BackgroundExecutor; the wait below ends once the library has no
        // current state-changing operation.
        subscribe.start(AppHarness.get(BackgroundExecutor.class));
        assertTrue(AppHarness.waitFor(() -> library.getCurrentStateChangingOperation() == null, 10));
        assertEquals(OperationState.COMPLETED, subscribe.getState());
        assertFalse(library.isCurrentlySubscribed());

        restart();
        LibraryModel restarted = AppHarness.get(LibraryModel.class);
        // Still one subscription, so the ended receipt updated the stored one rather than adding
        // another.
        assertEquals(1, restarted.getSubscriptions().size());
        assertEquals(new Date(1710000000000L), restarted.getSubscriptions().values().iterator().next().getEndDate());
        assertFalse(restarted.isCurrentlySubscribed());
    }

    /**
     * A stale key must fail validateKey on all three objects, and both setInstalled and updateWith
     * must throw IllegalArgumentException when given it.
     */
    private static void assertRefused(Folio folio, Section section, Article article, ModificationKey key) {
        assertFalse(folio.validateKey(key));
        assertFalse(section.validateKey(key));
        assertFalse(article.validateKey(key));
        try {
            folio.setInstalled(key, false);
            fail("the folio took a stale key");
        } catch (IllegalArgumentException expected) {
        }
        try {
            // Any update would do; it must be refused before it applies.
            article.updateWith(key, article(article.getId(), null, 5, null));
            fail("the article took a stale key");
        } catch (IllegalArgumentException expected) {
        }
    }

    /** The shipped table config is what ViewerDatabaseConfigUtil writes for the persisted classes. */
    @Test
    public void shippedTableConfigIsWhatTheConfigProgramWrites() throws Exception {
        // The config program is looked up by name and its private static CLASSES field opened by
        // reflection.
        Field classes = Class.forName("ViewerDatabaseConfigUtil").getDeclaredField("CLASSES");
        classes.setAccessible(true);
        ByteArrayOutputStream generated = new ByteArrayOutputStream();
        // null is passed because the field is static.
        OrmLiteConfigUtil.writeConfigFile(generated, (Class<?>[]) classes.get(null));

        InputStream shipped = MainApplication.getAppContext().getResources().openRawResource(R.raw.ormlite_config);
        // The "\\A" delimiter makes the Scanner return the whole resource as one token.
        assertEquals(withoutDate(generated.toString("UTF-8")), withoutDate(new Scanner(shipped, "UTF-8").useDelimiter("\\A").next()));
    }

    private static String withoutDate(String config) {
        // Drops the generation line, so only the table config itself is compared.
        return config.replaceAll("# generated on .*", "");
    }
}
