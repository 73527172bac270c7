/*
 * Models one downloadable magazine issue as a database row that owns Sections and parts (Articles
 * plus other parts), kept in signaling collections so listeners see changes. A Folio is either
 * built from a FolioDescriptor, which fills every field and creates all children at once, or
 * loaded by ORMLite through the no-argument constructor, in which case Sections and parts are
 * fetched by folio id on first access. Later descriptors are merged by updateWith, which records a
 * PropertyChange for each changed field, reconciles children by name or id, and dispatches the
 * changes after releasing the write lock. Download, purchase and archive run as operations on the
 * BackgroundExecutor, with a completed purchase starting a download and a finished archive
 * refreshing the LibraryModel.
 */
package com.valnezo.cosmicoriginsandroid.model;

import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.library.model.LibraryModel;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioArchive;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioDownload;
import com.valnezo.cosmicoriginsandroid.library.operation.FolioPurchase;
import com.valnezo.cosmicoriginsandroid.library.operation.LibraryOperationFactory;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.SectionDescriptor;
import com.valnezo.cosmicoriginsandroid.persistence.PersistenceManager;
import com.valnezo.cosmicoriginsandroid.purchasing.PurchasingActivity;
import com.valnezo.cosmicoriginsandroid.signal.ChangeSignalMessage;
import com.valnezo.cosmicoriginsandroid.signal.Signal.Handler;
import com.valnezo.cosmicoriginsandroid.signal.SignalFactory.SignalImpl;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingArrayList;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingHashMap;
import com.valnezo.cosmicoriginsandroid.signal.collection.SignalingMap;
import com.valnezo.cosmicoriginsandroid.utils.FileUtils;
import com.valnezo.cosmicoriginsandroid.utils.KeyValidator;
import com.valnezo.cosmicoriginsandroid.utils.ModificationKey;
import com.valnezo.cosmicoriginsandroid.utils.Version;
import com.valnezo.cosmicoriginsandroid.utils.concurrent.BackgroundExecutor;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation;
import com.valnezo.cosmicoriginsandroid.utils.operation.Operation.DoubleStartException;
import com.valnezo.cosmicoriginsandroid.utils.operation.OperationState;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;

import static com.j256.ormlite.field.DataType.LONG_STRING;
import static com.j256.ormlite.field.DataType.SERIALIZABLE;
import static com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory.DATABASE;
import static com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory.MODEL;
import static com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations.NONE;
import static com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations.lowestCommonSupportedOrientation;

/**
 * <p>
 * A class representing a single Folio. A Folio is a single downloadable unit of magazine data,
 * made up of Sections and parts (Articles and other parts). A Folio and its Sections and parts
 * are persisted in a database.
 * </p>
 * <p>
 * All of the data for a Folio is visible, however there are only a very few methods available for
 * modifying a Folio. Those methods require a valid ModificationKey; attempting to modify a Folio
 * without one will throw an IllegalArgumentException.
 * </p>
 * <p>
 * More information on Article, Section, and other data associated with a Folio can be found in
 * their respective classes.
 * </p>
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> implements PartGroup<Folio>, KeyValidator {

   /**
    * The target viewer version used when the descriptor does not provide one.
    */
   public static final Version MINIMUM_VIEWER_VERSION = new Version(20, 0, 0);
   /**
    * The name of the manifest file for the Folio.
    */
   public static final String DEFAULT_MANIFEST = "Folio.xml";
   /**
    * @see #getDate()
    */
   public static final String DATE = "date";
   /**
    * @see #getLastUpdated()
    */
   public static final String LAST_UPDATED = "lastUpdated";
   /**
    * @see #getFormatVersion()
    */
   public static final String FOLIO_FORMAT_VERSION = "folioFormatVersion";
   /**
    * @see #getTargetViewerVersion()
    */
   public static final String TARGET_VIEWER_VERSION = "targetViewerVersion";
   /**
    * @see #getId()
    */
   public static final String ID = "id";
   /**
    * @see #getMagazineTitle()
    */
   public static final String MAGAZINE_TITLE = "magazineTitle";
   /**
    * @see #getFolioNumber()
    */
   public static final String FOLIO_NUMBER = "folioNumber";
   /**
    * @see #getDescription()
    */
   public static final String DESCRIPTION = "description";
   /**
    * @see #getSupportedOrientations()
    */
   public static final String ORIENTATION = "orientation";
   /**
    * @see #getTargetDimensions()
    */
   public static final String TARGET_DIMENSIONS = "targetDimensions";
   /**
    * @see #getSubpath()
    */
   public static final String SUBPATH = "subpath";
   /**
    * @see #getFilter()
    */
   public static final String FILTER = "filter";
   /**
    * @see #isRightBinding()
    */
   public static final String IS_RIGHT_BINDING = "isRightBinding";
   /**
    * @see #getPrice()
    */
   public static final String PRICE = "price";
   /**
    * @see #getIssueId()
    */
   public static final String ISSUE_ID = "issueId";
   /**
    * @see #getCoverDate()
    */
   public static final String COVER_DATE = "coverDate";
   /**
    * @see #getProductId()
    */
   public static final String PRODUCT_ID = "productId";
   /**
    * @see #getEntitlementType()
    */
   public static final String ENTITLEMENT_TYPE = "entitlementType";
   /**
    * @see #getSubscriberId()
    */
   public static final String SUBSCRIBER_ID = "subscriberId";
   /**
    * @see #getSubscriberType()
    */
   public static final String SUBSCRIBER_TYPE = "subscriberType";
   /**
    * @see #isFree()
    */
   public static final String IS_FREE = "isFree";
   /**
    * @see #canPurchase()
    */
   public static final String CAN_PURCHASE = "canPurchase";
   /**
    * @see #hasSections()
    */
   public static final String HAS_SECTIONS = "hasSections";

   /**
    * Column and change-property names for the saved scroll position and the viewable flag;
    * setViewable uses IS_VIEWABLE as the property in the change it dispatches.
    */
   public static final String SCROLL_POSITION = "folioScrollPosition";
   public static final String IS_VIEWABLE = "isViewable";
   /**
    * @see #getLandscapePreviewVersion()
    */
   public static final String LANDSCAPE_PREVIEW_VERSION = "landscapePreviewVersion";
   /**
    * @see #getPortraitPreviewVersion()
    */
   public static final String PORTRAIT_PREVIEW_VERSION = "portraitPreviewVersion";
   /**
    * Column and change-property name for the download size, which also serves as the fallback base
    * in calculateUncompressedSize.
    */
   public static final String DOWNLOAD_SIZE = "downloadSize";

   /**
    * Part id that becomes an OtherFolioPart instead of an Article; ids are lower-cased in the US
    * locale first, so HtmlResources matches too.
    */
   private static final String HTML_RESOURCES = "htmlresources";
   /**
    * Created on the first getDao call and shared by every Folio afterwards.
    */
   static Dao<Folio, String> _dao = null;
   /**
    * Filled by static injection, which must happen before getDao, persist or a lazy load of parts
    * runs.
    */
   @Inject
   static PersistenceManager _persistenceManager;
   @Inject
   LibraryOperationFactory _libraryOperationFactory;
   @Inject
   LibraryModel _libraryModel;
   @Inject
   FolioFactory _folioFactory;
   @Inject
   BackgroundExecutor _executor;
   @Inject
   FileUtils _fileUtils;
   /**
    * Runs when a purchase operation is removed; only a COMPLETED purchase starts a download, any
    * other final state leaves the Folio as it is.
    */
   private Handler<Operation<Void>> _purchaseFinishedHandler = new Handler<Operation<Void>>() {
      @Override
      public void onDispatch(Operation<Void> operation) {
         if (OperationState.COMPLETED.equals(operation.getState())) {
            download();
         }
      }
   };
   /**
    * Refreshes the library whenever an archive operation is removed, whatever its final state.
    */
   private Handler<Operation<Void>> _archiveFinishedHandler = new Handler<Operation<Void>>() {
      @Override
      public void onDispatch(Operation<Void> operation) {
         _libraryModel.update();
      }
   };
   /**
    * Stays null until postConstruct creates it; setScrollPosition dispatches through it.
    */
   private SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
   /* ----- Sections ----- */
   private boolean _haveLoadedSections = false;
   /**
    * Keyed by section name, with the empty name reserved for the default Section, which
    * updateSections never removes; it is filled from the database on first access unless
    * _haveLoadedSections is already true.
    */
   private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
   /* ----- FolioParts ----- */
   private boolean _haveLoadedParts = false;
   /**
    * Holds Articles and other parts by id, while _articles is the Article-only view sorted by
    * index; both must be changed together so the list stays a subset of the map.
    */
   private final SignalingHashMap<String, FolioPart<?>> _partsMap = new SignalingHashMap<String, FolioPart<?>>();
   private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
   /* ----- Version ----- */
   @DatabaseField(columnName = FOLIO_FORMAT_VERSION, dataType = SERIALIZABLE)
   private Version _formatVersion = null;
   /**
    * A new Folio falls back to MINIMUM_VIEWER_VERSION when its descriptor has none, and updateWith
    * only replaces it with non-null values.
    */
   @DatabaseField(columnName = TARGET_VIEWER_VERSION, dataType = SERIALIZABLE)
   private Version _targetViewerVersion = null;
   /* ----- Magazine Metadata ----- */
   @DatabaseField(columnName = ID, unique = true)
   private String _id;
   @DatabaseField(columnName = DATE)
   private Date _date = null;
   @DatabaseField(columnName = LAST_UPDATED)
   private Date _lastUpdated = null;
   @DatabaseField(columnName = MAGAZINE_TITLE)
   private String _magazineTitle = null;
   @DatabaseField(columnName = FOLIO_NUMBER)
   private String _folioNumber = null;
   @DatabaseField(columnName = DESCRIPTION, dataType = LONG_STRING)
   private String _description = null;
   @DatabaseField(columnName = TARGET_DIMENSIONS, dataType = SERIALIZABLE)
   private TargetDimension _targetDimensions;
   @DatabaseField(columnName = ORIENTATION)
   private SupportedOrientations _supportedOrientations = null;
   @DatabaseField(columnName = IS_RIGHT_BINDING)
   private boolean _isRightBinding = false;
   @DatabaseField(columnName = SUBPATH)
   private String _subpath = null;
   @DatabaseField(columnName = PRICE)
   private String _price = null;
   @DatabaseField(columnName = FILTER)
   private String _filter = null;
   @DatabaseField(columnName = COVER_DATE)
   private Date _coverDate = null;
   @DatabaseField(columnName = ISSUE_ID)
   private String _issueId = null;
   @DatabaseField(columnName = PRODUCT_ID)
   private String _productId = null;
   @DatabaseField(columnName = DOWNLOAD_SIZE)
   private long _downloadSize;
   @DatabaseField(columnName = IS_FREE)
   private boolean _isFree = false;
   /**
    * An empty or null value means no entitlement: it blocks canDownload for a Folio that is not
    * free and is one of the conditions for canPurchase.
    */
   @DatabaseField(columnName = ENTITLEMENT_TYPE)
   private String _entitlementType = "";
   @DatabaseField(columnName = SUBSCRIBER_ID)
   private String _subscriberId = null;
   @DatabaseField(columnName = SUBSCRIBER_TYPE)
   private String _subscriberType = null;
   /**
    * reset puts the position back to this starting value.
    */
   @DatabaseField(columnName = SCROLL_POSITION, dataType = SERIALIZABLE)
   private ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;
   @DatabaseField(columnName = IS_VIEWABLE)
   private boolean _isViewable = false;
   @DatabaseField(columnName = LANDSCAPE_PREVIEW_VERSION)
   private int _landscapePreviewVersion = -1;
   @DatabaseField(columnName = PORTRAIT_PREVIEW_VERSION)
   private int _portraitPreviewVersion = -1;
   @DatabaseField(columnName = HAS_SECTIONS)
   private boolean _hasSections = false;

   /**
    * Creates the Dao through the injected PersistenceManager on first use and returns the cached
    * one on every later call.
    */
   public static Dao<Folio, String> getDao() throws SQLException {
      if (_dao == null)
         _dao = _persistenceManager.createDao(Folio.class);
      return _dao;
   }

   /**
    * Default no-arg constructor for use with ORMLite
    */
   Folio() {
      // Leaves both lazy-load flags false, so Sections and parts of a row loaded by ORMLite come
      // from the database on first access.
      super();
   }

   /**
    * Builds a fully loaded Folio from a descriptor under the write lock, creating its Sections,
    * the default Section and its parts through the given factory, then registers it in the cache;
    * a descriptor without an id raises IllegalArgumentException.
    */
   public Folio(FolioDescriptor packet, FolioFactory factory) {
      super(NEW_INSTANCE);

      _writeLock.lock();

      // Set before anything else because addDefaultSection below creates a Section through
      // _folioFactory, and field injection has not happened yet while the constructor runs.
      _folioFactory = factory;

      try {
         // Checked inside the try, so the finally still releases the write lock when the exception
         // is thrown.
         if (packet.id == null)
            throw new IllegalArgumentException("A Folio cannot be created without an ID");

         /* ----- Id ----- */
         _id = packet.id;

         /* ----- Version ----- */
         _formatVersion = packet.formatVersion;
         // Example: a descriptor without a viewer version stores 20.0.0, while one that gives
         // 25.0.0 keeps it unchanged.
         _targetViewerVersion = packet.targetViewerVersion != null ? packet.targetViewerVersion : MINIMUM_VIEWER_VERSION;

         /* ----- Metadata ----- */
         _date = packet.date;
         _lastUpdated = packet.lastUpdated;
         _magazineTitle = packet.magazineTitle;
         _folioNumber = packet.folioNumber;
         _description = packet.description;
         _supportedOrientations = packet.orientation;
         _isRightBinding = safeAssign(packet.isRightBinding);
         _targetDimensions = packet.targetDimensions;
         _subpath = packet.subpath;
         _filter = packet.filter;
         _coverDate = packet.coverDate;
         _issueId = packet.issueId;
         _productId = packet.productId;
         _isFree = safeAssign(packet.isFree);
         _currentServerVersion = safeAssign(packet.serverVersion);
         _hasSections = safeAssign(packet.hasSections);
         _price = packet.price;
         _entitlementType = packet.entitlementType;
         _subscriberId = packet.subscriberId;
         _subscriberType = packet.subscriberType;
         _landscapePreviewVersion = safeAssign(packet.landscapePreviewVersion);
         _portraitPreviewVersion = safeAssign(packet.portraitPreviewVersion);
         _downloadSize = safeAssign(packet.downloadSize);

         /* ----- Parts ----- */
         _haveLoadedParts = true;
         // Both flags are set because this constructor supplies every Section and part, so no
         // later lazy database load should add to or replace them.
         _haveLoadedSections = true;

         // Names are map keys, so two descriptors with the same name leave only the later Section.
         for (SectionDescriptor sectionPacket : packet.sectionDescriptors) {
            Section newSection = factory.createSection(sectionPacket, this);
            _sections.put(newSection.getName(), newSection);
         }
         // Added after the descriptor Sections, so a descriptor Section with the empty name is
         // replaced by the default one.
         addDefaultSection();

         // Articles
         for (ArticleDescriptor articlePacket : packet.articleDescriptors) {
            // A matching id goes only into _partsMap, so getArticles never returns that part.
            if (!articlePacket.id.toLowerCase(Locale.US).equals(HTML_RESOURCES)) {
               Article article = factory.createArticle(articlePacket, this);
               _articles.add(article);
               // A repeated id overwrites the map entry but adds a second Article to the list.
               _partsMap.put(article.getId(), article);
            } else {
               // FIXME: htmlresources is not an article.
               OtherFolioPart otherPart = factory.createOtherFolioPart(articlePacket, this);
               _partsMap.put(otherPart.getId(), otherPart);
            }
         }

         // A null root keeps whatever value _root had before.
         if (packet.root != null)
            _root = packet.root;

         /* ----- Persistence ----- */
         try {
            // A cache failure is only logged, and construction still finishes normally.
            addToCache(Folio.class);
         } catch (SQLException e) {
            DpsLog.e(DATABASE, e, "The was a problem adding a Folio to the database cache");
         }
      } finally {
         _writeLock.unlock();
      }
   }

   @Override
   public void postConstruct() {
      super.postConstruct();

      _scrollPositionChangedSignal = _signalFactory.createSignal();
   }

   /**
    * Starts downloading this Folio's default Section in the background.
    */
   public void download() {
      // Callers must make sure no state-changing operation is running; the assert only fires with
      // assertions enabled, and unlike archive and purchase this method does not otherwise skip
      // the work.
      assert getCurrentStateChangingOperation() == null;

      // The whole setup runs on the executor rather than the caller's thread; the FutureTask
      // result is always null.
      FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
         @Override
         public void run() {
            FolioDownload download = _libraryOperationFactory.createFolioDownload(Folio.this);

            // Only the default Section, stored under the empty name, is queued for download, and a
            // lazy Section load may happen here on the executor thread.
            download.addSection(_getSections().get(""));

            try {
               download.start(_executor);
            } catch (DoubleStartException e) {
               DpsLog.w(MODEL, e, "Unexpected double start");
            }
         }
      }, null);

      _executor.execute(task);
   }

   @Override
   public boolean canDownload() {
      _readLock.lock();

      try {
         if (super.canDownload()) {
            if (!isFree() && Strings.isNullOrEmpty(_entitlementType))
               return false;
            return true;
         }
         return false;
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Does nothing while another state-changing operation is in progress; otherwise it starts an
    * archive on the executor, and its handler refreshes the library when the archive is removed.
    */
   public void archive() {
      if (getCurrentStateChangingOperation() == null) {
         FolioArchive archive = _libraryOperationFactory.createFolioArchive(this);
         // The handler is attached before start, so an archive that finishes quickly still
         // triggers the refresh.
         archive.getRemovedSignal().add(_archiveFinishedHandler);
         try {
            archive.start(_executor);
         } catch (DoubleStartException e) {
            DpsLog.w(MODEL, e, "Unexpected double start");
         }
      }
   }

   /**
    * Uses the same guard as archive; the attached handler starts download once the purchase
    * completes, chaining the two operations.
    */
   public void purchase(PurchasingActivity activity) {
      if (getCurrentStateChangingOperation() == null) {
         FolioPurchase purchase = _libraryOperationFactory.createFolioPurchase(this, activity);
         purchase.getRemovedSignal().add(_purchaseFinishedHandler);
         try {
            purchase.start(_executor);
         } catch (DoubleStartException e) {
            DpsLog.w(MODEL, e, "Unexpected double start");
         }
      }
   }

   /**
    * Merges a descriptor with the same id into this Folio and returns true when any field changed.
    * A null descriptor field means no information and keeps the current value, while each
    * differing non-null value is recorded as a PropertyChange with its old and new values.
    */
   public boolean updateWith(ModificationKey key, FolioDescriptor packet) {
      if (!validateKey(key))
         throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      _writeLock.lock();

      List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
      // Captured before any field changes, so getCalculatedChanges can compare derived values such
      // as canPurchase with their values after the merge.
      Queue<Object> oldCalculatedValues = getCalculatedPropertyValues();

      try {
         // No field has been touched yet when this throws, and the finally still releases the
         // lock.
         if (!_id.equals(packet.id))
            throw new IllegalArgumentException("A Folio cannot be updated with a " +
                  "FolioDescriptor that has a different ID");

         /* ----- Version ----- */
         if (packet.formatVersion != null) {
            // The null check avoids calling equals on a missing current value; a stored null
            // followed by any non-null descriptor value counts as a change.
            if (_formatVersion == null || !_formatVersion.equals(packet.formatVersion)) {
               changes.add(new PropertyChange<Folio>(this, FOLIO_FORMAT_VERSION,
                     _formatVersion, packet.formatVersion));
               _formatVersion = packet.formatVersion;
            }
         }

         if (packet.targetViewerVersion != null) {
            if (_targetViewerVersion == null || !_targetViewerVersion.equals(packet.targetViewerVersion)) {
               changes.add(new PropertyChange<Folio>(this, TARGET_VIEWER_VERSION,
                     _targetViewerVersion, packet.targetViewerVersion));
               _targetViewerVersion = packet.targetViewerVersion;
            }
         }

         /* ----- Metadata ----- */
         if (packet.date != null) {
            if (_date == null || !_date.equals(packet.date)) {
               changes.add(new PropertyChange<Folio>(this, DATE, _date, packet.date));
               _date = packet.date;
            }
         }

         if (packet.lastUpdated != null) {
            if (_lastUpdated == null || !_lastUpdated.equals(packet.lastUpdated)) {
               changes.add(new PropertyChange<Folio>(this, LAST_UPDATED, _lastUpdated, packet.lastUpdated));
               _lastUpdated = packet.lastUpdated;
            }
         }

         if (packet.magazineTitle != null) {
            if (_magazineTitle == null || !_magazineTitle.equals(packet.magazineTitle)) {
               changes.add(new PropertyChange<Folio>(this, MAGAZINE_TITLE, _magazineTitle, packet.magazineTitle));
               _magazineTitle = packet.magazineTitle;
            }
         }

         if (packet.folioNumber != null) {
            if (_folioNumber == null || !_folioNumber.equals(packet.folioNumber)) {
               changes.add(new PropertyChange<Folio>(this, FOLIO_NUMBER, _folioNumber, packet.folioNumber));
               _folioNumber = packet.folioNumber;
            }
         }

         if (packet.description != null) {
            if (_description == null || !_description.equals(packet.description)) {
               changes.add(new PropertyChange<Folio>(this, DESCRIPTION, _description, packet.description));
               _description = packet.description;
            }
         }

         if (packet.isRightBinding != null) {
            // The Boolean from the descriptor, already checked for null, is unboxed for the
            // comparison with the primitive field.
            if (_isRightBinding != packet.isRightBinding) {
               changes.add(new PropertyChange<Folio>(this, IS_RIGHT_BINDING,
                     _isRightBinding, packet.isRightBinding));
               _isRightBinding = packet.isRightBinding;
            }
         }

         if (packet.targetDimensions != null) {
            if (_targetDimensions == null || !_targetDimensions.equals(packet.targetDimensions)) {
               changes.add(new PropertyChange<Folio>(this, TARGET_DIMENSIONS, _targetDimensions,
                     packet.targetDimensions));
               _targetDimensions = packet.targetDimensions;
            }
         }

         if (packet.subpath != null) {
            if (_subpath == null || !_subpath.equals(packet.subpath)) {
               changes.add(new PropertyChange<Folio>(this, SUBPATH, _subpath, packet.subpath));
               _subpath = packet.subpath;
            }
         }

         if (packet.filter != null) {
            if (_filter == null || !_filter.equals(packet.filter)) {
               changes.add(new PropertyChange<Folio>(this, FILTER, _filter, packet.filter));
               _filter = packet.filter;
            }
         }

         if (packet.coverDate != null) {
            if (_coverDate == null || !_coverDate.equals(packet.coverDate)) {
               changes.add(new PropertyChange<Folio>(this, COVER_DATE, _coverDate, packet.coverDate));
               _coverDate = packet.coverDate;
            }
         }

         if (packet.issueId != null) {
            if (_issueId == null || !_issueId.equals(packet.issueId)) {
               changes.add(new PropertyChange<Folio>(this, ISSUE_ID, _issueId, packet.issueId));
               _issueId = packet.issueId;
            }
         }

         if (packet.productId != null) {
            if (_productId == null || !_productId.equals(packet.productId)) {
               changes.add(new PropertyChange<Folio>(this, PRODUCT_ID, _productId, packet.productId));
               _productId = packet.productId;
            }
         }

         if (packet.isFree != null) {
            if (_isFree != packet.isFree) {
               changes.add(new PropertyChange<Folio>(this, IS_FREE, _isFree, packet.isFree));
               _isFree = packet.isFree;
            }
         }

         if (packet.serverVersion != null) {
            if (_currentServerVersion != packet.serverVersion) {
               changes.add(new PropertyChange<Folio>(this, CURRENT_SERVER_VERSION,
                     _currentServerVersion, packet.serverVersion));
               _currentServerVersion = packet.serverVersion;
            }
         }

         if (packet.hasSections != null) {
            if (_hasSections != packet.hasSections) {
               changes.add(new PropertyChange<Folio>(this, HAS_SECTIONS, _hasSections, packet.hasSections));
               _hasSections = packet.hasSections;
            }
         }

         if (packet.price != null) {
            if (_price == null || !_price.equals(packet.price)) {
               changes.add(new PropertyChange<Folio>(this, PRICE, _price, packet.price));
               _price = packet.price;
            }
         }

         if (packet.landscapePreviewVersion != null) {
            if (_landscapePreviewVersion != packet.landscapePreviewVersion) {
               changes.add(new PropertyChange<Folio>(this, LANDSCAPE_PREVIEW_VERSION,
                     _landscapePreviewVersion, packet.landscapePreviewVersion));
               _landscapePreviewVersion = packet.landscapePreviewVersion;
            }
         }

         if (packet.portraitPreviewVersion != null) {
            if (_portraitPreviewVersion != packet.portraitPreviewVersion) {
               changes.add(new PropertyChange<Folio>(this, PORTRAIT_PREVIEW_VERSION,
                     _portraitPreviewVersion, packet.portraitPreviewVersion));
               _portraitPreviewVersion = packet.portraitPreviewVersion;
            }
         }

         if (packet.downloadSize != null) {
            if (_downloadSize != packet.downloadSize) {
               changes.add(new PropertyChange<Folio>(this, DOWNLOAD_SIZE,
                     _downloadSize, packet.downloadSize));
               _downloadSize = packet.downloadSize;
            }
         }

         if (packet.entitlementType != null) {
            if (_entitlementType == null || !_entitlementType.equals(packet.entitlementType)) {
               changes.add(new PropertyChange<Folio>(this, ENTITLEMENT_TYPE,
                     _entitlementType, packet.entitlementType));
               _entitlementType = packet.entitlementType;
            }
         }

         if (packet.subscriberId != null) {
            if (_subscriberId == null || !_subscriberId.equals(packet.subscriberId)) {
               changes.add(new PropertyChange<Folio>(this, SUBSCRIBER_ID,
                     _subscriberId, packet.subscriberId));
               _subscriberId = packet.subscriberId;
            }
         }

         if (packet.subscriberType != null) {
            if (_subscriberType == null || !_subscriberType.equals(packet.subscriberType)) {
               changes.add(new PropertyChange<Folio>(this, SUBSCRIBER_TYPE,
                     _subscriberType, packet.subscriberType));
               _subscriberType = packet.subscriberType;
            }
         }

         /* ----- Parts ----- */
         if (!packet.sectionDescriptors.isEmpty())
            updateSections(packet.sectionDescriptors);

         // An empty article list skips both the part reconciliation and the orientation
         // recalculation, just as an empty Section list skips updateSections, so an empty list
         // never deletes children.
         if (!packet.articleDescriptors.isEmpty()) {
            updateArticles(packet.articleDescriptors, packet.updateOnly);

            // The Folio's orientation is folded pairwise over all articles with
            // lowestCommonSupportedOrientation, starting from the first article, and the loop
            // stops early once the result is NONE.
            SupportedOrientations orientation = packet.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor articlePacket : packet.articleDescriptors) {
               orientation = lowestCommonSupportedOrientation(orientation, articlePacket.orientations);
               if (orientation == NONE) break;
            }

            // A null fold result leaves the stored orientation unchanged.
            if (orientation != null) {
               if (_supportedOrientations == null || !_supportedOrientations.equals(orientation)) {
                  changes.add(new PropertyChange<Folio>(this,
                        ORIENTATION, _supportedOrientations, orientation));
                  _supportedOrientations = orientation;
               }
            }
         }

         // Section and part updates add nothing to changes, so a descriptor that only alters
         // children returns false and leaves _persisted as it was; derived changes are collected
         // only when a direct field changed.
         if (changes.isEmpty()) {
            return false;
         } else {
            changes.addAll(getCalculatedChanges(oldCalculatedValues));
            // Only marks the row as changed; updateWith itself never writes to the database.
            _persisted = false;

            return true;
         }
      } finally {
         _writeLock.unlock();
         // Dispatched after unlocking, so handlers can call write-locked methods of this Folio; it
         // also fires when an exception follows a recorded change, and the list then lacks the
         // derived changes.
         if (!changes.isEmpty()) _changedSignal.dispatch(changes);
      }
   }

   @Override
   protected Queue<Object> getCalculatedPropertyValues() {
      Queue<Object> oldValues = super.getCalculatedPropertyValues();
      oldValues.add(canPurchase());

      return oldValues;
   }

   @Override
   protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
      List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);

      // The superclass has already removed its own values, so the head must be the canPurchase
      // captured earlier; an empty queue makes peek return null and is rejected.
      Boolean peekValue = (Boolean) oldValues.peek();
      if (peekValue == null) throw new IllegalArgumentException("The provided oldValues appears to be malformed");
      boolean canPurchase = (Boolean) oldValues.remove();

      // Example: a priced Folio with no entitlement receives an entitlement type, so canPurchase
      // goes from true to false and a CAN_PURCHASE change is added.
      if (canPurchase != canPurchase()) {
         changes.add(new PropertyChange<Folio>(this, CAN_PURCHASE, canPurchase, canPurchase()));
      }

      return changes;
   }


   /**
    * Reconciles Sections by name: known ones are updated in place, unknown names become new
    * Sections, and Sections missing from the descriptor are marked for deletion if installed,
    * otherwise removed from the map and unpersisted; the default Section is never removed.
    */
   private void updateSections(List<SectionDescriptor> newSectionPackets) {
      // The shallow clone is a worklist: after the loop it holds exactly the Sections the
      // descriptor no longer names.
      HashMap<String, Section> unmatchedSections = (HashMap<String, Section>) _getSections().clone();

      Map<String, Section> newSections = new HashMap<String, Section>();
      for (SectionDescriptor sectionPacket : newSectionPackets) {
         Section section = _getSections().get(sectionPacket.name);
         if (section != null) {
            unmatchedSections.remove(section.getName()); // Prevents need for a second pass later
            // Existing Sections are updated with this Folio's own modification key.
            section.updateWith(modificationKey, sectionPacket);
         } else {
            Section newSection = _folioFactory.createSection(sectionPacket, this);
            newSections.put(newSection.getName(), newSection);
         }
      }

      // New Sections are added in a single putAll after the loop, so lookups inside the loop see
      // only Sections that already existed.
      _sections.putAll(newSections);

      List<String> sectionPrimaryKeysToDelete = new ArrayList<String>();
      List<Section> sectionsToDelete = new ArrayList<Section>();

      for (String unmatchedSectionKey : unmatchedSections.keySet()) {
         if (unmatchedSectionKey.equals("")) continue; // The default section requires special preservation

         Section unmatchedSection = _getSections().get(unmatchedSectionKey);

         if (unmatchedSection != null) {
            // Installed Sections keep their data and are only marked, while uninstalled ones leave
            // both the map and the database.
            if (unmatchedSection.isInstalled()) {
               unmatchedSection.markForDeletion(modificationKey);
            } else {
               sectionPrimaryKeysToDelete.add(unmatchedSectionKey);
               sectionsToDelete.add(unmatchedSection);
            }
         }
      }

      // Removed from the map before unpersisting, so a database failure, which is only logged,
      // still leaves the Section out of memory.
      _getSections().removeAll(sectionPrimaryKeysToDelete);

      for (Section section : sectionsToDelete) {
         try {
            section.unpersist();
         }
         catch (SQLException e) {
            DpsLog.w(DATABASE, "Unable to unpersist Section: " + section.getName(), e);
         }
      }
   }

   /**
    * Reconciles parts by id in the same way as updateSections. With updateOnly set it only updates
    * parts that already exist, creating, removing and unpersisting none. Articles are sorted by
    * index again in both modes.
    */
   private void updateArticles(List<ArticleDescriptor> newFolioPartPackets, boolean updateOnly) {
      HashMap<String, FolioPart<?>> unmatchedParts = (HashMap<String, FolioPart<?>>) _getPartsMap().clone();

      Map<String, FolioPart<?>> newParts = new HashMap<String, FolioPart<?>>();
      List<Article> newArticles = new ArrayList<Article>();
      for (ArticleDescriptor part : newFolioPartPackets) {
         // Goes through _getPartsMap, so parts not yet loaded from the database are fetched before
         // matching.
         FolioPart<?> matchedPart = _getPartsMap().get(part.id);
         if (matchedPart != null) {
            unmatchedParts.remove(matchedPart.getId()); // Prevents need for a second pass later
            matchedPart.updateWith(modificationKey, part);
         }
         // Do not create new parts if we're only supposed to be updating existing parts.
         else if (!updateOnly) {
            if (!part.id.toLowerCase(Locale.US).equals(HTML_RESOURCES)) {
               Article article = _folioFactory.createArticle(part, this);
               newArticles.add(article);
               newParts.put(article.getId(), article);
            } else {
               FolioPart<?> otherPart = _folioFactory.createOtherFolioPart(part, this);
               newParts.put(otherPart.getId(), otherPart);
            }
         }
      }

      // Do not ever delete or remove any parts when we're only supposed to be updating existing parts.
      if (!updateOnly) {
         // List and map grow together so the Article list stays a subset of the parts map.
         _getArticles().addAll(newArticles);
         _getPartsMap().putAll(newParts);

         List<Article> articlesToDelete = new ArrayList<Article>();
         List<String> partPrimaryKeysToDelete = new ArrayList<String>();
         List<FolioPart<?>> partsToDelete = new ArrayList<FolioPart<?>>();

         // Unmatched parts follow the Section rule: installed ones are only marked for deletion,
         // the others leave both collections and the database.
         for (String unmatchedKey : unmatchedParts.keySet()) {
            FolioPart<?> unmatchedPart = _getPartsMap().get(unmatchedKey);
            if (unmatchedPart != null) {
               if (unmatchedPart.isInstalled()) {
                  unmatchedPart.markForDeletion(modificationKey);
               } else {
                  if (unmatchedPart instanceof Article) articlesToDelete.add((Article) unmatchedPart);
                  partPrimaryKeysToDelete.add(unmatchedKey);
                  partsToDelete.add(unmatchedPart);
               }
            }
         }

         // Articles must leave the list as well as the map, otherwise getArticles would still
         // return deleted parts.
         _getArticles().removeAll(articlesToDelete); 
         _getPartsMap().removeAll(partPrimaryKeysToDelete);

         for (FolioPart<?> part : partsToDelete) {
            try {
               part.unpersist();
            }
            catch (SQLException e) {
               DpsLog.w(DATABASE, "Unable to unpersist Part: " + part.getId(), e);
            }
         }
      }
      // Runs in updateOnly mode too, so the list follows the index values after the updates made
      // in place.
      Collections.sort(_articles, new ArticleComparatorByIndex());
   }

   /**
    * <p>
    * Resets the Folio to it's initial download state.
    * </p>
    *
    * @param key Valid ModificationKey to access content.
    */
   public void reset(ModificationKey key) throws SQLException {
      if (!validateKey(key))
         throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      // The whole reset runs under the write lock: flags first, then file cleanup and database
      // removal for each part, then clearing of the collections, and finally a new default Section
      // and a persist of the emptied Folio.
      _writeLock.lock();
      try {
         setInstalled(key, false);
         setInstalledVersion(key, -1);
         setViewable(key, false);
         // With false, the scroll signal fires only if the beginning lies outside the old
         // position's interval index window; this Folio is passed as the callback.
         setScrollPosition(ScrollPosition.BEGINNING, this, false);

         // For each part the unpacked files go first, then any temp file, then its database row;
         // an exception from recursiveDelete or unpersist ends the reset before the collections
         // are cleared.
         for (String partId : getPartsMap().keySet()) {
            FolioPart<?> part = getPartsMap().get(partId);

            // Unpack location
            _fileUtils.recursiveDelete(part.getRoot(), null);

            // Temp files
            try {
               // Clear the temp file if it exists.
               File tempFile = part.getTempFile(key);
               if (null != tempFile)
                  tempFile.delete();
               // Prevent anything short of a complete failure
            } catch (Exception e) {
               // The error is logged and the loop goes on to unpersist the part.
               DpsLog.e(MODEL, e);
            }

            part.unpersist();
         }

         for (Section section : getSections().values()) {
            section.unpersist();
         }

         // Cleared only after every row has been unpersisted, so a database failure leaves the
         // in-memory children intact.
         _partsMap.clear();
         _articles.clear();
         _sections.clear();

         // The default Section must exist again before persist, which saves it together with the
         // Folio.
         addDefaultSection();

         _persisted = false;
         persist();
      } finally {
         _writeLock.unlock();
      }
   }

   /**
    * Creates the Section with the empty name and server version 1 through _folioFactory and puts
    * it in the map, replacing any Section already stored under that name; _folioFactory must be
    * set before this runs.
    */
   private void addDefaultSection() {
      SectionDescriptor defaultSectionPacket = new SectionDescriptor();
      defaultSectionPacket.name = "";
      defaultSectionPacket.serverVersion = 1;

      Section defaultSection = _folioFactory.createSection(defaultSectionPacket, this);
      _sections.put(defaultSection.getName(), defaultSection);
   }

   /**
    * This and the other getters take the read lock, so they see values written under the write
    * lock by updateWith, reset and the setters.
    */
   public String getId() {
      _readLock.lock();
      try {
         return _id;
      } finally {
         _readLock.unlock();
      }
   }

   public Version getFormatVersion() {
      _readLock.lock();
      try {
         return _formatVersion;
      } finally {
         _readLock.unlock();
      }
   }

   public String getSubpath() {
      _readLock.lock();
      try {
         return _subpath;
      } finally {
         _readLock.unlock();
      }
   }

   public String getPrice() {
      _readLock.lock();
      try {
         return _price;
      } finally {
         _readLock.unlock();
      }
   }

   public String getFilter() {
      _readLock.lock();
      try {
         return _filter;
      } finally {
         _readLock.unlock();
      }
   }

   public Date getCoverDate() {
      _readLock.lock();
      try {
         return _coverDate;
      } finally {
         _readLock.unlock();
      }
   }

   public String getIssueId() {
      _readLock.lock();
      try {
         return _issueId;
      } finally {
         _readLock.unlock();
      }
   }

   public String getProductId() {
      _readLock.lock();
      try {
         return _productId;
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * True only when no state-changing operation is running, the Folio is not free, it has no
    * entitlement type and its price is non-empty. Example: price set, isFree false and an empty
    * entitlement give true, and a running download turns it false until the operation ends.
    */
   public boolean canPurchase() {
      _readLock.lock();
      try {
         return _currentStateChangingOperation == null &&
               !_isFree && Strings.isNullOrEmpty(_entitlementType) && !Strings.isNullOrEmpty(_price);
      } finally {
         _readLock.unlock();
      }
   }

   public boolean isDownloading() {
      _readLock.lock();
      try {
         // Only a running FolioDownload counts; with an archive, a purchase or no operation the
         // result is false.
         return getCurrentStateChangingOperation() instanceof FolioDownload;
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Returns the shared signaling list, not a copy, so callers see later reconciliations.
    */
   public SignalingArrayList<Article> getArticles() {
      return _getArticles();
   }

   /**
    * Calls _getPartsMap first because the Article list is filled only by the lazy load of parts.
    */
   private SignalingArrayList<Article> _getArticles() {
      _getPartsMap();
      return _articles;
   }

   @Override
   public SignalingMap<String, FolioPart<?>> getPartsMap() {
      return _getPartsMap();
   }

   /**
    * Returns the parts map, loading Articles and other parts from the database once. The flag is
    * checked first under the read lock, and on a miss the load runs in a transaction that checks
    * it again under the write lock. A failed load is logged and the map is returned as far as it
    * got, with the flag still false so a later call retries.
    */
   private SignalingHashMap<String, FolioPart<?>> _getPartsMap() {
      _readLock.lock();

      try {
         if (_haveLoadedParts) return _partsMap;
      } finally {
         _readLock.unlock();
      }

      try {
         _persistenceManager.createTransaction(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
               _writeLock.lock();
               try {
                  // Checked again because another thread may have finished the load between the
                  // read-locked check and this point.
                  if (!_haveLoadedParts) {
                     /* ----- Articles ----- */
                     QueryBuilder<Article, String> artQuery = Article.getDao().queryBuilder();
                     Where<Article, String> where = artQuery.where();
                     where.eq("folioId", Folio.this);
                     List<Article> articles = where.query();

                     for (Article e : articles) {
                        // An article already mapped was added by an earlier, failed load.
                        if (_partsMap.put(e.getId(), e) == null)
                           _articles.add(e);
                     }
                     // The query gives no guaranteed row order, so the list is sorted by article
                     // index.
                     Collections.sort(_articles, new ArticleComparatorByIndex());

                     /* ----- Other Parts ----- */
                     QueryBuilder<OtherFolioPart, String> otherPartQuery = OtherFolioPart.getDao().queryBuilder();
                     Where<OtherFolioPart, String> otherPartWhere = otherPartQuery.where();
                     otherPartWhere.eq("folioId", Folio.this);
                     List<OtherFolioPart> otherFolioParts = otherPartWhere.query();

                     for (OtherFolioPart e : otherFolioParts) {
                        _partsMap.put(e.getId(), e);
                     }

                     // Set only after both queries succeed, so an exception in either leaves it
                     // false for the next call.
                     _haveLoadedParts = true;
                  }
               } finally {
                  _writeLock.unlock();
               }
               return null;
            }
         });
      } catch (SQLException e) {
         DpsLog.e(DATABASE, "There was a problem accessing the Database", e);
      }

      _readLock.lock();
      try {
         // Returns the shared map itself, not a copy.
         return _partsMap;
      } finally {
         _readLock.unlock();
      }
   }

   public SignalingMap<String, Section> getSections() {
      return _getSections();
   }

   /**
    * Unlike parts, Sections load under the write lock without a transaction, and every call takes
    * the exclusive lock even after loading; a failed query is logged and the flag stays false so a
    * later call retries.
    */
   private SignalingHashMap<String, Section> _getSections() {
      _writeLock.lock();
      try {
         if (!_haveLoadedSections) {
            try {
               QueryBuilder<Section, String> sectionQuery = Section.getDao().queryBuilder();
               Where<Section, String> where = sectionQuery.where();
               where.eq("folioId", Folio.this);
               List<Section> sections = where.query();

               for (Section section : sections) {
                  _sections.put(section.getName(), section);
               }

               _haveLoadedSections = true;

            } catch (SQLException e) {
               DpsLog.e(DATABASE, e, "There was a problem accessing Articles");
            }
         }

         return _sections;
      } finally {
         _writeLock.unlock();
      }
   }

   public Version getTargetViewerVersion() {
      _readLock.lock();
      try {
         return _targetViewerVersion;
      } finally {
         _readLock.unlock();
      }
   }

   public Date getDate() {
      _readLock.lock();
      try {
         return _date;
      } finally {
         _readLock.unlock();
      }
   }

   public Date getLastUpdated() {
      _readLock.lock();
      try {
         return _lastUpdated;
      } finally {
         _readLock.unlock();
      }
   }

   public String getMagazineTitle() {
      _readLock.lock();
      try {
         return _magazineTitle;
      } finally {
         _readLock.unlock();
      }
   }

   public String getFolioNumber() {
      _readLock.lock();
      try {
         return _folioNumber;
      } finally {
         _readLock.unlock();
      }
   }

   public String getDescription() {
      _readLock.lock();
      try {
         return _description;
      } finally {
         _readLock.unlock();
      }
   }

   public SupportedOrientations getSupportedOrientations() {
      _readLock.lock();
      try {
         return _supportedOrientations;
      } finally {
         _readLock.unlock();
      }
   }

   public String getEntitlementType() {
      _readLock.lock();
      try {
         return _entitlementType;
      } finally {
         _readLock.unlock();
      }
   }

   public String getSubscriberId() {
      _readLock.lock();
      try {
         return _subscriberId;
      } finally {
         _readLock.unlock();
      }
   }

   public String getSubscriberType() {
      _readLock.lock();
      try {
         return _subscriberType;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean isRightBinding() {
      _readLock.lock();
      try {
         return _isRightBinding;
      } finally {
         _readLock.unlock();
      }
   }

   public TargetDimension getTargetDimensions() {
      _readLock.lock();
      try {
         return _targetDimensions;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean isFree() {
      _readLock.lock();
      try {
         return _isFree;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean hasSections() {
      _readLock.lock();
      try {
         return _hasSections;
      } finally {
         _readLock.unlock();
      }
   }

   public SignalImpl<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
      return _scrollPositionChangedSignal;
   }

   /**
    * Stores the new position and marks the row as changed when it differs from the current one.
    * The signal fires when forced, or when the new position is outside the old one's interval
    * index window, so a move inside the window only updates the field; the callback object goes
    * into the message unchanged.
    */
   public void setScrollPosition(ScrollPosition position, Object callback, boolean forceChangeSignal) {
      ScrollPosition oldPosition = _scrollPosition;

      _writeLock.lock();
      try {
         if (!_scrollPosition.equals(position)) {
            forceChangeSignal = forceChangeSignal || !_scrollPosition.equalsIntervalIndexWindow(position);

            _scrollPosition = position;
            _persisted = false;
         }
      } finally {
         _writeLock.unlock();
      }

      // Dispatched outside the lock; when forced it fires even if the position did not change,
      // with equal old and new values.
      if (forceChangeSignal)
         _scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, position, callback));
   }

   public ScrollPosition getScrollPosition() {
      _readLock.lock();
      try {
         return _scrollPosition;
      } finally {
         _readLock.unlock();
      }
   }

   public boolean isViewable() {
      _readLock.lock();
      try {
         return _isViewable;
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Rejects an invalid key and does nothing when the flag already has the requested value; unlike
    * updateWith, the change is dispatched while the write lock is still held.
    */
   public void setViewable(ModificationKey key, boolean viewable) {
      if (!validateKey(key))
         throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

      if (_isViewable != viewable) {
         _writeLock.lock();
         try {
            _isViewable = viewable;
            _persisted = false;

            // The old value is the negation of the new one, since the flag is known to have
            // flipped.
            _changedSignal.dispatch(PropertyChange.createList(this, IS_VIEWABLE, !viewable, viewable));
         } finally {
            _writeLock.unlock();
         }
      }
   }

   public int getLandscapePreviewVersion() {
      _readLock.lock();
      try {
         return _landscapePreviewVersion;
      } finally {
         _readLock.unlock();
      }
   }

   public int getPortraitPreviewVersion() {
      _readLock.lock();
      try {
         return _portraitPreviewVersion;
      } finally {
         _readLock.unlock();
      }
   }

   @Override
   public long getDownloadSize() {
      _readLock.lock();
      try {
         return _downloadSize;
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Sums the positive uncompressed sizes reported by the parts, skipping zero and negative ones.
    * Example: parts of 200, 0 and 300 give 500; if no part reports a positive size, a download
    * size of 1001 gives 1501, as the cast drops the fraction of 1501.5.
    */
   public long calculateUncompressedSize() {
      long uncompressedSize = 0;
      // Triggers the lazy load of parts if it has not happened yet.
      for (FolioPart<?> part : _getPartsMap().values()) {
         uncompressedSize = part.getUncompressedSize() > 0 ? uncompressedSize + part.getUncompressedSize() : uncompressedSize;
      }

      if (uncompressedSize <= 0) { // No part reports a size, so estimate from the download size.
         uncompressedSize = (long) (_downloadSize * 1.5);
      }

      return uncompressedSize;
   }

   /**
    * A key passes if this content's own check or the LibraryModel accepts it, so a key valid for
    * the library also unlocks this Folio.
    */
   @Override
   public boolean validateKey(ModificationKey key) {
      _readLock.lock();
      try {
         return super.validateKey(key) || _libraryModel.validateKey(key);
      } finally {
         _readLock.unlock();
      }
   }

   /**
    * Gives the inherited persistence code the shared Folio Dao.
    */
   @Override
   protected Dao<Folio, String> getInternalDao() throws SQLException {
      return Folio.getDao();
   }

   /**
    * Saves the Folio row and then every Section in memory within one transaction, under the read
    * lock; it iterates _sections directly, so Sections never loaded from the database are neither
    * loaded nor saved.
    */
   @Override
   public void persist() throws SQLException {
      _persistenceManager.createTransaction(new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            _readLock.lock();
            try {
               Folio.super.persist();

               for (Section section : _sections.values()) {
                  section.persist();
               }
            } finally {
               _readLock.unlock();
            }
            return null;
         }
      });
   }

   /**
    * Orders Articles by ascending index; Integer.compareTo avoids the overflow that subtracting
    * two indices could cause.
    */
   public static final class ArticleComparatorByIndex implements Comparator<Article> {
      @Override
      public int compare(Article articleOne, Article articleTwo) {
         return Integer.valueOf(articleOne.getIndex()).compareTo(articleTwo.getIndex());
      }
   }
}
