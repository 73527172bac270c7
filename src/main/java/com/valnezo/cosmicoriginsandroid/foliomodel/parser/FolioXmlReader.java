/*
 * Turns the two kinds of Folio.xml manifest into model objects with a pull parser: the top-level
 * file into a Folio built by the injected factory from a FolioDescriptor, and an Article's file
 * into an ArticleDescriptor holding its pages and its tree of overlays. Each public entry point
 * starts the parser on the expected root element, walks the children with nextChild and skip, and
 * hands overlay and action elements to the recursive readOverlay and readAction. Every reading
 * step must leave the parser on the end tag of the element it was given, or the enclosing loop
 * loses its place. The only field is the factory. Every failure comes out as a
 * FolioReaderException, and the stream is closed on every path.
 */
package com.valnezo.cosmicoriginsandroid.foliomodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.BaseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.BindableOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.ButtonOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.Dimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.HorizontalJustification;
import com.valnezo.cosmicoriginsandroid.foliomodel.HyperlinkOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.ImageOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.MatchOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.MultiStateOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.OnEventOverlayBinding;
import com.valnezo.cosmicoriginsandroid.foliomodel.OpenLinkAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.OverlayActionGroup;
import com.valnezo.cosmicoriginsandroid.foliomodel.PauseOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.PdfAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.RasterAsset;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScalingBehavior;
import com.valnezo.cosmicoriginsandroid.foliomodel.ScrollableFrameOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.SleepOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StartOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.StopOverlayAction;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.foliomodel.VerticalJustification;
import com.valnezo.cosmicoriginsandroid.foliomodel.VideoOverlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.WebviewOverlay;
import com.valnezo.cosmicoriginsandroid.model.Folio;
import com.valnezo.cosmicoriginsandroid.model.FolioFactory;
import com.valnezo.cosmicoriginsandroid.model.vo.ArticleDescriptor;
import com.valnezo.cosmicoriginsandroid.model.vo.FolioDescriptor;
import com.valnezo.cosmicoriginsandroid.utils.PullParserFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>
 * Reads the two kinds of Folio.xml manifest. Unknown elements and attributes are skipped. Sizes and
 * positions are whole pixels. An orientation value is "portrait", "landscape" or "both" (and
 * "none" for smoothScrolling). A boolean is "true" or "false". A colour is "#RRGGBB" or
 * "#AARRGGBB". A file value ("src", "upImage"...) is a path relative to the Article's folder, or a
 * full URI when it has a scheme (http:, navto:...).
 * </p>
 *
 * <p>
 * <b>Top level</b>: the Folio.xml in the folder of a folio read from storage. Each Article lives in
 * the sub folder named by its id.
 * </p>
 * <pre>
 * &lt;folio id="issue-01" orientation="both" targetDimensions="1024x768" magazineTitle="..."
 *        folioNumber="..." description="..." rightBinding="false"&gt;
 *   &lt;article id="welcome" title="..." description="..." author="..." kicker="..."
 *            advertisement="false" hideFromToc="false"/&gt;   (in reading order)
 * &lt;/folio&gt;
 * </pre>
 *
 * <p>
 * <b>Article</b>: the Folio.xml at the root of each Article's folder (and zip).
 * </p>
 * <pre>
 * &lt;article id="welcome" orientation="both" layout="horizontal|vertical" smoothScrolling="none"
 *          title="..." description="..." author="..." kicker="..."&gt;
 *   &lt;page&gt;                                      (one per page, in order)
 *     &lt;asset orientation="portrait" src="p1.png" width="768" height="1024"/&gt;
 *     &lt;asset orientation="landscape" type="pdf" src="pages.pdf" page="0" width="1024" height="768"/&gt;
 *   &lt;/page&gt;
 *   &lt;overlay type="..." id="..." description="..."&gt;  (bottom one first)
 *     &lt;bounds orientation="both" x="0" y="0" width="100" height="50"/&gt;
 *     ...
 *   &lt;/overlay&gt;
 * &lt;/article&gt;
 * </pre>
 * <p>
 * An asset is type="raster" (the default) or type="pdf" with page, from 0. Top level overlay
 * bounds are in Article coordinates: the pages follow each other from the origin, left to right
 * for the horizontal layout and top to bottom for the vertical one. The bounds of a nested overlay
 * are relative to its parent. An overlay is shown in each orientation it has bounds for. Per type
 * (attribute defaults in brackets):
 * </p>
 * <ul>
 * <li>image: scaling="isomorphic|anisomorphic|none" [isomorphic], hAlign="left|center|right",
 * vAlign="top|center|bottom" [center], backgroundColor [#00000000], pdfBackgroundColor [#FFFFFFFF];
 * children &lt;asset/&gt; and, for a PDF, &lt;asset role="thumbnail"/&gt;.</li>
 * <li>button: children &lt;asset role="normal|down|disabled|selected"/&gt; and bindings.</li>
 * <li>hyperlink: uri, confirm [false], upImage, downImage.</li>
 * <li>multistate: initialState [first], autoStart [false], autoStartDelay (ms) [0], interval (ms per
 * state) [1000], loop [false]; children &lt;state id="..."&gt; holding overlays, and bindings. Its
 * "state" property is the current state id.</li>
 * <li>scrollable-frame: showScrollIndicators [false]; children &lt;scrollableBounds
 * orientation x y width height/&gt; [the frame united with its children] and overlays.</li>
 * <li>video: src, playInContext [true], autoStart [false], autoStartDelay [0],
 * hideWhenFinished [false], showControls [false], allowPause [true].</li>
 * <li>webview: src, autoStart [true], autoStartDelay [0], userInteraction [true],
 * scaleToFit [false], transparentBackground [false].</li>
 * </ul>
 * <p>
 * Bindings (button and multistate): &lt;match target="..." attribute="state" value="..."/&gt;, and
 * &lt;onEvent event="click" target="..."&gt; holding one action. No target means the overlay itself.
 * Actions: &lt;start|pause|stop target="..."/&gt;, &lt;sleep time="500" loopCount="1"/&gt;,
 * &lt;openLink uri="navto://article-id" confirm="false"/&gt;, and &lt;sequence loopCount="1"&gt; or
 * &lt;parallel&gt; holding actions (loopCount -1 repeats until cancelled).
 * </p>
 */
@Singleton
public class FolioXmlReader {

   /**
    * Used only at the end of readTopLevelFolioXml, to build the Folio from the finished
    * descriptor.
    */
   private final FolioFactory _folioFactory;

   @Inject
   public FolioXmlReader(FolioFactory folioFactory) {
      _folioFactory = folioFactory;
   }

   /**
    * Reads the top level Folio.xml of a folio folder and builds the Folio and its Articles, each
    * rooted in the sub folder named by its id. Closes the stream.
    */
   public Folio readTopLevelFolioXml(InputStream stream, Uri folderUri) throws FolioReaderException {
      // Called before the try, so its own failures are not caught below; startParser closes the
      // stream itself before throwing.
      XmlPullParser parser = startParser(stream, "folio");
      try {
         // Only the Uri's path is used, so the folder must be local; each Article's root is built
         // from it.
         File folder = new File(folderUri.getPath());

         FolioDescriptor folio = new FolioDescriptor();
         // The attributes are read while the parser is still on the root's start tag; a missing id
         // or orientation throws IllegalArgumentException, which is reported below as a bad value.
         folio.id = required(parser, "id");
         folio.orientation = readOrientations(required(parser, "orientation"));
         // Optional: without the attribute the descriptor keeps null, and "768x1024" and
         // "1024x768" give the same TargetDimension.
         folio.targetDimensions = readTargetDimension(parser.getAttributeValue(null, "targetDimensions"));
         folio.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
         folio.folioNumber = parser.getAttributeValue(null, "folioNumber");
         folio.description = parser.getAttributeValue(null, "description");
         // Anything other than "true", in any case, reads as false.
         folio.isRightBinding = readBoolean(parser, "rightBinding", false);
         folio.root = folder;

         // Each turn lands on the start tag of one child; the loop ends on the root's end tag.
         while (nextChild(parser)) {
            if (parser.getName().equals("article")) {
               ArticleDescriptor article = new ArticleDescriptor();
               article.id = required(parser, "id");
               // Taken before the add, so indexes run 0, 1, 2 in document order, and children that
               // are not article elements take no index.
               article.index = folio.articleDescriptors.size();
               article.section = "";
               // The top-level file gives no orientation for an Article, so each Article starts
               // with the folio's.
               article.orientations = folio.orientation;
               article.title = parser.getAttributeValue(null, "title");
               article.description = parser.getAttributeValue(null, "description");
               article.author = parser.getAttributeValue(null, "author");
               article.kicker = parser.getAttributeValue(null, "kicker");
               article.isAdvertisement = readBoolean(parser, "advertisement", false);
               article.hideFromToc = readBoolean(parser, "hideFromToc", false);
               // A folio folder F and the id "welcome" give the root F/welcome.
               article.root = new File(folder, article.id);
               folio.articleDescriptors.add(article);
            }
            // Runs for every child, article or not, and passes anything nested, so the next
            // nextChild starts from this child's end tag.
            skip(parser);
         }

         // Reached only after the root's end tag, so the factory always receives the complete list
         // of Articles.
         return _folioFactory.createFolio(folio);
      } catch (XmlPullParserException e) {
         throw new FolioReaderException("Malformed Folio.xml", e);
      } catch (IOException e) {
         throw new FolioReaderException("Unreadable Folio.xml", e);
      } catch (IllegalArgumentException e) {
         // Also catches NumberFormatException, a subclass, and the IllegalArgumentException thrown
         // by enum valueOf, by required, by unknown action names and by the TargetDimension
         // constructor.
         throw new FolioReaderException("Bad value in Folio.xml: " + e.getMessage(), e);
      } finally {
         // Runs whether reading succeeded or not, so callers never close the stream themselves.
         close(stream);
      }
   }

   /**
    * Reads the Folio.xml of one Article; file values are resolved against articleRoot. Closes the
    * stream.
    */
   public ArticleDescriptor readArticleFolioXml(InputStream stream, File articleRoot) throws FolioReaderException {
      XmlPullParser parser = startParser(stream, "article");
      try {
         ArticleDescriptor article = new ArticleDescriptor();
         article.id = required(parser, "id");
         // The orientation attribute is required here, unlike layout and smoothScrolling below.
         article.orientations = readOrientations(required(parser, "orientation"));
         // The value is uppercased, so "vertical" gives VERTICAL; a name that matches no constant
         // fails in valueOf and is reported as a bad value.
         article.layout = LayoutType.valueOf(upper(attribute(parser, "layout", "horizontal")));
         // Defaults to NONE; takes the orientation values plus "none".
         article.smoothScrolling = readOrientations(attribute(parser, "smoothScrolling", "none"));
         article.title = parser.getAttributeValue(null, "title");
         article.description = parser.getAttributeValue(null, "description");
         article.author = parser.getAttributeValue(null, "author");
         article.kicker = parser.getAttributeValue(null, "kicker");
         // New lists are assigned, so an Article with no page or overlay elements still has empty
         // lists rather than null.
         article.portraitPages = new ArrayList<Asset>();
         article.landscapePages = new ArrayList<Asset>();
         article.overlays = new ArrayList<Overlay>();

         // The root's own attributes are all read above, before the walk leaves its start tag.
         while (nextChild(parser)) {
            String name = parser.getName();
            if (name.equals("page")) {
               // The inner loop consumes the whole page element and ends on its end tag, so no
               // skip is needed after it.
               while (nextChild(parser)) {
                  if (parser.getName().equals("asset")) {
                     // An asset whose orientation is "both", missing, or any other value goes into
                     // both lists as the same object.
                     String orientation = attribute(parser, "orientation", "both");
                     Asset asset = readAsset(parser, articleRoot);
                     if (!orientation.equals("landscape")) article.portraitPages.add(asset);
                     if (!orientation.equals("portrait")) article.landscapePages.add(asset);
                  }
                  // Leaves an asset, or any other child of the page, on its end tag before the
                  // next sibling.
                  skip(parser);
               }
            } else if (name.equals("overlay")) {
               // readOverlay returns on the overlay's end tag, which the outer loop relies on.
               article.overlays.add(readOverlay(parser, articleRoot));
            } else {
               skip(parser);
            }
         }

         return article;
      } catch (XmlPullParserException e) {
         throw new FolioReaderException("Malformed Folio.xml", e);
      } catch (IOException e) {
         throw new FolioReaderException("Unreadable Folio.xml", e);
      } catch (IllegalArgumentException e) {
         throw new FolioReaderException("Bad value in Folio.xml: " + e.getMessage(), e);
      } finally {
         close(stream);
      }
   }

   /* ----- Overlays ----- */

   /**
    * Reads an overlay element, the parser being on its start tag; returns on its end tag.
    */
   private Overlay readOverlay(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
      // Attributes must be read now, while the parser is on the overlay's start tag; once the
      // children are walked they can no longer be read.
      String id = required(parser, "id");
      // Both id and type are required; the switch builds the model object for the type and reads
      // the attributes that type takes.
      OverlayType type = OverlayType.fromXmlName(required(parser, "type"));
      Overlay overlay;

      switch (type) {
         case IMAGE: {
            ImageOverlay image = new ImageOverlay(id);
            // Uppercasing lets "anisomorphic" match ANISOMORPHIC; a value that names no constant
            // throws IllegalArgumentException.
            image.scalingBehavior = ScalingBehavior.valueOf(upper(attribute(parser, "scaling", "isomorphic")));
            image.horizontalJustification = HorizontalJustification.valueOf(upper(attribute(parser, "hAlign", "center")));
            image.verticalJustification = VerticalJustification.valueOf(upper(attribute(parser, "vAlign", "center")));
            // Defaults are written as XML text and go through readColor, giving the same values as
            // the field initialisers.
            image.backgroundColor = readColor(attribute(parser, "backgroundColor", "#00000000"));
            image.pdfBackgroundColor = readColor(attribute(parser, "pdfBackgroundColor", "#FFFFFFFF"));
            overlay = image;
            break;
         }
         // A button has no attributes of its own; its assets and bindings come from child elements
         // handled below.
         case BUTTON:
            overlay = new ButtonOverlay(id);
            break;
         case HYPERLINK: {
            HyperlinkOverlay link = new HyperlinkOverlay(id);
            // uri is required; the two image attributes are optional and stay null when absent,
            // because resolve passes null through.
            link.uri = resolve(required(parser, "uri"), root);
            link.requestNavigationConfirmation = readBoolean(parser, "confirm", false);
            link.upStateAssetUri = resolve(parser.getAttributeValue(null, "upImage"), root);
            link.downStateAssetUri = resolve(parser.getAttributeValue(null, "downImage"), root);
            overlay = link;
            break;
         }
         case MULTISTATE: {
            MultiStateOverlay multiState = new MultiStateOverlay(id);
            multiState.initialStateId = parser.getAttributeValue(null, "initialState");
            multiState.autoStart = readBoolean(parser, "autoStart", false);
            // A non-numeric delay or interval throws NumberFormatException and fails the whole
            // read.
            multiState.autoStartDelay = readInt(parser, "autoStartDelay", 0);
            multiState.slideshowInterval = readInt(parser, "interval", 1000);
            multiState.loop = readBoolean(parser, "loop", false);
            overlay = multiState;
            break;
         }
         // The scroll area and chunk grid depend on the frame's bounds and on all its children, so
         // they are built after the child loop.
         case SCROLLABLE_FRAME: {
            ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
            frame.showScrollIndicators = readBoolean(parser, "showScrollIndicators", false);
            overlay = frame;
            break;
         }
         case VIDEO: {
            VideoOverlay video = new VideoOverlay(id);
            video.uri = resolve(required(parser, "src"), root);
            // Each video attribute defaults to the same value as its field in VideoOverlay.
            video.playInContext = readBoolean(parser, "playInContext", true);
            video.autoStart = readBoolean(parser, "autoStart", false);
            video.autoStartDelay = readInt(parser, "autoStartDelay", 0);
            video.hideWhenFinishedPlaying = readBoolean(parser, "hideWhenFinished", false);
            video.showControlsByDefault = readBoolean(parser, "showControls", false);
            video.allowPause = readBoolean(parser, "allowPause", true);
            overlay = video;
            break;
         }
         // Any type not handled above is read as a webview, which requires src.
         default: {
            WebviewOverlay web = new WebviewOverlay(id);
            web.uri = resolve(required(parser, "src"), root);
            web.autoStart = readBoolean(parser, "autoStart", true);
            web.autoStartDelay = readInt(parser, "autoStartDelay", 0);
            web.userInteractionEnabled = readBoolean(parser, "userInteraction", true);
            web.scaleContentToFit = readBoolean(parser, "scaleToFit", false);
            web.useTransparentBackground = readBoolean(parser, "transparentBackground", false);
            overlay = web;
            break;
         }
      }
      // Set for every type; null when the attribute is absent.
      overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "description");

      // Frame children, and the scrollable bounds given per orientation
      List<Overlay> children = new ArrayList<Overlay>();
      // Kept aside rather than set on the frame, so the fallback after the loop can tell whether
      // the file gave one, whatever order the elements come in.
      Rect portraitScrollable = null;
      Rect landscapeScrollable = null;

      // Each turn the parser is on a child's start tag, and every branch below must leave it on
      // that child's end tag.
      while (nextChild(parser)) {
         String name = parser.getName();
         // Read for every child, even those that take no orientation: "portrait" sets only the
         // first flag, "landscape" only the second, and "both", a missing value or any other value
         // sets both.
         String orientation = attribute(parser, "orientation", "both");
         boolean portrait = !orientation.equals("landscape");
         boolean landscape = !orientation.equals("portrait");

         if (name.equals("bounds")) {
            Rect bounds = readRect(parser);
            if (portrait) overlay.portraitBounds = bounds;
            // A copy, so the two orientations never share one mutable Rect; scrollable bounds are
            // copied the same way.
            if (landscape) overlay.landscapeBounds = new Rect(bounds);
            // Skipping to the end tag also passes any content nested in the bounds element.
            skip(parser);
         } else if (name.equals("asset")) {
            // The role is read while on the start tag; an asset without a role counts as "normal",
            // and on an image any role other than "thumbnail" sets the main asset.
            String role = attribute(parser, "role", "normal");
            Asset asset = readAsset(parser, root);
            // Skipped before use because its values are already read; on overlay types other than
            // image and button the asset is read and then dropped.
            skip(parser);
            if (overlay instanceof ImageOverlay) {
               ImageOverlay image = (ImageOverlay) overlay;
               if (role.equals("thumbnail")) {
                  if (portrait) image.portraitPdfThumbnail = asset;
                  if (landscape) image.landscapePdfThumbnail = asset;
               } else {
                  if (portrait) image.portraitAsset = asset;
                  if (landscape) image.landscapeAsset = asset;
               }
            } else if (overlay instanceof ButtonOverlay) {
               // A later asset with the same role and orientation replaces an earlier one.
               setButtonAsset((ButtonOverlay) overlay, role, portrait, landscape, asset);
            }
         } else if (name.equals("state") && overlay instanceof MultiStateOverlay) {
            // A state element on any overlay that is not multistate falls through to the final
            // skip. A repeated state id replaces the earlier State in the map but keeps the
            // earlier one's place in the order, because LinkedHashMap keeps the first insertion
            // order.
            MultiStateOverlay.State state = new MultiStateOverlay.State(required(parser, "id"));
            // Only overlay children count; anything else inside a state is skipped, and the loop
            // ends on the state's end tag.
            while (nextChild(parser)) {
               if (parser.getName().equals("overlay")) {
                  Overlay child = readOverlay(parser, root);
                  // A child with no bounds element is read but dropped; list order is document
                  // order, bottom first.
                  if (child.portraitBounds != null) state.portraitChildren.add(child);
                  if (child.landscapeBounds != null) state.landscapeChildren.add(child);
               } else {
                  skip(parser);
               }
            }
            ((MultiStateOverlay) overlay).states.put(state.id, state);
         } else if (name.equals("scrollableBounds")) {
            // Relative to the frame, like the children's bounds; an element for one orientation
            // leaves the other orientation to the fallback.
            Rect bounds = readRect(parser);
            if (portrait) portraitScrollable = bounds;
            if (landscape) landscapeScrollable = new Rect(bounds);
            skip(parser);
         } else if (name.equals("overlay") && overlay instanceof ScrollableFrameOverlay) {
            // Frame children keep their bounds relative to the frame and are stored only through
            // the chunk grids built below.
            children.add(readOverlay(parser, root));
         } else if (name.equals("onEvent") && overlay instanceof BindableOverlay) {
            // The event name is uppercased to a Type constant, so "click" gives CLICK; an unknown
            // event fails the whole read.
            OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.valueOf(upper(required(parser, "event"))));
            // Null means the overlay that owns the binding.
            binding.target = parser.getAttributeValue(null, "target");
            // Each child element is read as an action and, with several, the one read last is
            // kept; with no child, action stays null.
            while (nextChild(parser)) {
               binding.action = readAction(parser, root);
            }
            ((BindableOverlay) overlay).bindings.add(binding);
         } else if (name.equals("match") && overlay instanceof BindableOverlay) {
            MatchOverlayBinding binding = new MatchOverlayBinding();
            binding.target = parser.getAttributeValue(null, "target");
            // attribute and value are both required, while target is optional.
            binding.attributeToMatch = required(parser, "attribute");
            binding.valueToMatch = required(parser, "value");
            ((BindableOverlay) overlay).bindings.add(binding);
            // All of match's attributes are read, so the rest of the element is skipped.
            skip(parser);
         } else {
            // Unknown elements, and known ones on an overlay type that does not take them, are
            // skipped whole.
            skip(parser);
         }
      }

      // Runs only after every child is read, because the scroll area and the chunks need both the
      // frame's bounds and all its children.
      if (overlay instanceof ScrollableFrameOverlay) {
         ScrollableFrameOverlay frame = (ScrollableFrameOverlay) overlay;
         // An orientation the frame has no bounds for gets neither scroll bounds nor a grid; both
         // stay null.
         if (frame.portraitBounds != null) {
            // A scrollableBounds element wins; without one, the area is the frame at the origin
            // united with its children's bounds.
            frame.portraitScrollableBounds = portraitScrollable != null ? portraitScrollable : unite(frame.portraitBounds, children, true);
            frame.portraitOverlayChunkGrid = buildChunkGrid(frame.portraitBounds, frame.portraitScrollableBounds, children, true);
         }
         if (frame.landscapeBounds != null) {
            frame.landscapeScrollableBounds = landscapeScrollable != null ? landscapeScrollable : unite(frame.landscapeBounds, children, false);
            frame.landscapeOverlayChunkGrid = buildChunkGrid(frame.landscapeBounds, frame.landscapeScrollableBounds, children, false);
         }
      }

      return overlay;
   }

   /**
    * Stores an asset in the field that its role and each set orientation name; a role other than
    * the four below is ignored.
    */
   private static void setButtonAsset(ButtonOverlay button, String role, boolean portrait, boolean landscape, Asset asset) {
      if (role.equals("normal")) {
         if (portrait) button.portraitNormalAsset = asset;
         if (landscape) button.landscapeNormalAsset = asset;
      } else if (role.equals("down")) {
         if (portrait) button.portraitDownAsset = asset;
         if (landscape) button.landscapeDownAsset = asset;
      } else if (role.equals("disabled")) {
         if (portrait) button.portraitDisabledAsset = asset;
         if (landscape) button.landscapeDisabledAsset = asset;
      } else if (role.equals("selected")) {
         if (portrait) button.portraitSelectedAsset = asset;
         if (landscape) button.landscapeSelectedAsset = asset;
      }
   }

   /**
    * Reads an action element, the parser being on its start tag; returns on its end tag.
    */
   private BaseOverlayAction readAction(XmlPullParser parser, File root) throws XmlPullParserException, IOException {
      // The element name alone decides the kind of action.
      String name = parser.getName();
      BaseOverlayAction action;

      // A group's children are read by calling this method again, so groups can nest to any depth.
      if (name.equals("sequence") || name.equals("parallel")) {
         OverlayActionGroup group = new OverlayActionGroup();
         group.type = name.equals("sequence") ? OverlayActionGroup.Type.SEQUENCE : OverlayActionGroup.Type.PARALLEL;
         // A negative count is kept as it is and means repeat until cancelled.
         group.loopCount = readInt(parser, "loopCount", 1);
         // When nextChild returns false the parser is already on the group's end tag, so the group
         // returns here; the skip below would move past that end tag and lose the enclosing loop's
         // place.
         while (nextChild(parser)) {
            group.actions.add(readAction(parser, root));
         }
         return group;
      } else if (name.equals("sleep")) {
         SleepOverlayAction sleep = new SleepOverlayAction();
         // time defaults to 0 and loopCount to 1, the same as the field defaults; a non-number
         // throws NumberFormatException.
         sleep.timeInMs = readInt(parser, "time", 0);
         sleep.loopCount = readInt(parser, "loopCount", 1);
         action = sleep;
      } else if (name.equals("openLink")) {
         // uri is required and resolved like a file value: a relative path becomes a file: Uri
         // under the Article root, and navto: values keep their scheme.
         action = new OpenLinkAction(resolve(required(parser, "uri"), root), readBoolean(parser, "confirm", false));
      } else {
         OverlayAction targeted;
         if (name.equals("start")) {
            targeted = new StartOverlayAction();
         } else if (name.equals("pause")) {
            targeted = new PauseOverlayAction();
         } else if (name.equals("stop")) {
            targeted = new StopOverlayAction();
         } else {
            // An unknown action name fails the whole read as a bad value instead of being skipped.
            throw new IllegalArgumentException("unknown action " + name);
         }
         // Only start, pause and stop take a target.
         targeted.target = parser.getAttributeValue(null, "target");
         action = targeted;
      }

      // Leaf actions are skipped too, so any nested content is consumed and the parser ends on the
      // action's end tag.
      skip(parser);
      return action;
   }

   /**
    * Lists, for each chunk of the scrollable area (chunks the size of the frame, the last ones
    * possibly cut short), the children overlapping it in this orientation.
    */
   private static Overlay[][][] buildChunkGrid(Rect frame, Rect scrollable, List<Overlay> children, boolean portrait) {
      // Chunks are the frame's own size, so each chunk is one view-sized piece of the scroll area.
      int chunkWidth = frame.width();
      int chunkHeight = frame.height();
      // Rounded up so that a partial last column or row still gets a chunk. Example: a 300x200
      // frame with scroll area (0,0)-(400,500) gives columns = ceil(400/300) = 2 and rows =
      // ceil(500/200) = 3.
      int columns = (int) Math.ceil((float) scrollable.width() / (float) chunkWidth);
      int rows = (int) Math.ceil((float) scrollable.height() / (float) chunkHeight);

      // Indexed [column][row]; the inner arrays are filled below.
      Overlay[][][] grid = new Overlay[columns][rows][];
      for (int i = 0; i < columns; i++) {
         for (int j = 0; j < rows; j++) {
            // Chunk origins are measured from the scroll area's corner, which is negative when
            // children stick out left of or above the frame. In the example above, chunk [1][2] is
            // (300,400)-(600,600), full frame size even past the area's edge.
            int left = scrollable.left + i * chunkWidth;
            int top = scrollable.top + j * chunkHeight;
            Rect chunk = new Rect(left, top, left + chunkWidth, top + chunkHeight);

            List<Overlay> inChunk = new ArrayList<Overlay>();
            for (Overlay child : children) {
               Rect bounds = portrait ? child.portraitBounds : child.landscapeBounds;
               // Rect.intersects needs a real overlap, so a child that only touches a chunk's edge
               // is not listed there; a child with no bounds in this orientation is never listed.
               if (bounds != null && Rect.intersects(chunk, bounds)) {
                  inChunk.add(child);
               }
            }
            // Children keep their list order, bottom first, and a chunk with no children gets an
            // empty array rather than null.
            grid[i][j] = inChunk.toArray(new Overlay[inChunk.size()]);
         }
      }
      return grid;
   }

   /**
    * The frame's own area (at the origin) united with the bounds of its children.
    */
   private static Rect unite(Rect frame, List<Overlay> children, boolean portrait) {
      // Starts from the frame's own size at (0,0), because children's bounds are relative to the
      // frame. Example: a 300x200 frame with a child at (250,0)-(400,100) gives (0,0)-(400,200).
      Rect area = new Rect(0, 0, frame.width(), frame.height());
      for (Overlay child : children) {
         Rect bounds = portrait ? child.portraitBounds : child.landscapeBounds;
         if (bounds != null) {
            // union only grows the area, so a child lying fully inside the frame changes nothing.
            area.union(bounds);
         }
      }
      return area;
   }

   /* ----- Values ----- */

   private static Asset readAsset(XmlPullParser parser, File root) {
      // src is resolved against the Article root; width and height are required whole numbers, and
      // a non-number throws NumberFormatException.
      Uri uri = resolve(required(parser, "src"), root);
      Dimension size = new Dimension(Integer.parseInt(required(parser, "width")), Integer.parseInt(required(parser, "height")));
      // Any type other than "pdf", including a missing one, makes a raster asset; page defaults to
      // 0, the first page.
      if (attribute(parser, "type", "raster").equals("pdf")) {
         return new PdfAsset(uri, size, readInt(parser, "page", 0));
      }
      return new RasterAsset(uri, size);
   }

   private static Rect readRect(XmlPullParser parser) {
      int x = Integer.parseInt(required(parser, "x"));
      int y = Integer.parseInt(required(parser, "y"));
      // x, y, width and height become left, top, right and bottom: x=10, y=20, width=100,
      // height=50 gives (10,20)-(110,70).
      return new Rect(x, y, x + Integer.parseInt(required(parser, "width")), y + Integer.parseInt(required(parser, "height")));
   }

   /**
    * "portrait", "landscape", "both" or "none".
    */
   private static SupportedOrientations readOrientations(String value) {
      if (value.equals("portrait")) return SupportedOrientations.PORTRAIT_ONLY;
      if (value.equals("landscape")) return SupportedOrientations.LANDSCAPE_ONLY;
      // Other values go through valueOf after uppercasing, so "both" gives BOTH, "none" gives
      // NONE, and constant names such as "portrait_only" are accepted too; anything else throws
      // IllegalArgumentException.
      return SupportedOrientations.valueOf(upper(value));
   }

   /**
    * "&lt;long edge&gt;x&lt;short edge&gt;" (either order); null stays null.
    */
   private static TargetDimension readTargetDimension(String value) {
      if (value == null) return null;
      // Splits on the lowercase letter x only; spaces around each number are trimmed, so "1024 x
      // 768" also reads.
      String[] edges = value.split("x");
      int one = Integer.parseInt(edges[0].trim());
      int two = Integer.parseInt(edges[1].trim());
      // The edges are ordered by size, so "768x1024" and "1024x768" both give wide 1024 and narrow
      // 768; the constructor still rejects a zero or negative edge.
      return new TargetDimension(Math.max(one, two), Math.min(one, two));
   }

   /**
    * "#RRGGBB" (opaque) or "#AARRGGBB".
    */
   private static int readColor(String value) {
      // Parsed as a long because eight hex digits with the top bit set, such as an FF alpha byte,
      // overflow Integer.parseInt; the first character, the '#', is dropped.
      long argb = Long.parseLong(value.substring(1), 16);
      // Seven characters means "#RRGGBB", which gets an opaque alpha byte: "#336699" becomes
      // 0xFF336699. Any other length is used as it is.
      if (value.length() == 7) {
         argb |= 0xFF000000L;
      }
      // The cast keeps the low 32 bits, so opaque colours become negative ints, as Android colour
      // ints are.
      return (int) argb;
   }

   /**
    * A value with a scheme is taken as it is; anything else is a path relative to root. Null stays
    * null.
    */
   private static Uri resolve(String value, File root) {
      if (value == null) return null;
      Uri uri = Uri.parse(value);
      return uri.getScheme() != null ? uri : Uri.fromFile(new File(root, value));
   }

   private static boolean readBoolean(XmlPullParser parser, String name, boolean defaultValue) {
      // Boolean.parseBoolean is true only for "true" in any case, so a value such as "yes" reads
      // as false even where the default is true.
      return Boolean.parseBoolean(attribute(parser, name, String.valueOf(defaultValue)));
   }

   private static int readInt(XmlPullParser parser, String name, int defaultValue) {
      String value = parser.getAttributeValue(null, name);
      // An absent attribute gives the default; a present one that is not a whole number throws
      // NumberFormatException, which the public methods report as a bad value.
      return value != null ? Integer.parseInt(value) : defaultValue;
   }

   private static String attribute(XmlPullParser parser, String name, String defaultValue) {
      String value = parser.getAttributeValue(null, name);
      // Only a missing attribute is replaced by the default; attributes are looked up with no
      // namespace throughout this reader.
      return value != null ? value : defaultValue;
   }

   private static String required(XmlPullParser parser, String name) {
      String value = parser.getAttributeValue(null, name);
      if (value == null) {
         // The message names the element and the parser's position in the file; the public methods
         // wrap it in a FolioReaderException.
         throw new IllegalArgumentException("<" + parser.getName() + "> lacks " + name + " (line " + parser.getLineNumber() + ")");
      }
      return value;
   }

   private static String upper(String value) {
      // Locale.US keeps the mapping fixed; in a Turkish default locale "i" would uppercase to a
      // dotted capital, and valueOf would fail for names such as "isomorphic".
      return value.toUpperCase(Locale.US);
   }

   /* ----- Parsing ----- */

   /**
    * Starts parsing the stream and moves to its root element, which must have the given name.
    */
   private static XmlPullParser startParser(InputStream stream, String rootName) throws FolioReaderException {
      try {
         XmlPullParser parser = PullParserFactory.getInstance().buildParser();
         // With a null encoding the parser works out the encoding from the document itself.
         parser.setInput(stream, null);
         // nextTag passes whitespace, comments and processing instructions up to the first tag,
         // and throws if it meets other text first.
         parser.nextTag();
         if (!parser.getName().equals(rootName)) {
            throw new FolioReaderException("Folio.xml root is <" + parser.getName() + ">, expected <" + rootName + ">");
         }
         return parser;
      } catch (XmlPullParserException e) {
         // Closed here because the callers enter the try that closes the stream only after this
         // method returns; the wrong-root error below is closed and rethrown for the same reason.
         close(stream);
         throw new FolioReaderException("Malformed Folio.xml", e);
      } catch (IOException e) {
         close(stream);
         throw new FolioReaderException("Unreadable Folio.xml", e);
      } catch (FolioReaderException e) {
         close(stream);
         throw e;
      }
   }

   /**
    * Moves to the next child element of the current element and returns true, or to the current
    * element's end tag and returns false.
    */
   private static boolean nextChild(XmlPullParser parser) throws XmlPullParserException, IOException {
      int event = parser.next();
      // Text and any other events between tags are passed over; only element boundaries matter.
      while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
         // A document that ends inside an element is malformed; without this check next would keep
         // returning END_DOCUMENT and the loop would never end.
         if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of document");
         }
         event = parser.next();
      }
      // On a child's start tag the caller must consume that child down to its end tag before
      // calling again.
      return event == XmlPullParser.START_TAG;
   }

   /**
    * Skips the rest of the current element, its children included, ending on its end tag.
    */
   private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
      // Each child is skipped by recursion, so nesting of any depth is passed; on a leaf,
      // nextChild reaches its end tag at once and the loop body never runs.
      while (nextChild(parser)) {
         skip(parser);
      }
   }

   private static void close(InputStream stream) {
      try {
         // An IOException from closing is ignored, so closing in a finally never replaces the
         // result or the original error.
         stream.close();
      } catch (IOException e) {
         // Nothing more to read from it
      }
   }
}
