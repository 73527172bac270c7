/*
 * Carries one part's values as plain public fields, filled from the metadata and the Article's
 * Folio.xml, and read by FolioPart's constructor and by updateWith.
 */
package com.valnezo.cosmicoriginsandroid.model.vo;

import com.valnezo.cosmicoriginsandroid.foliomodel.Asset;
import com.valnezo.cosmicoriginsandroid.foliomodel.LayoutType;
import com.valnezo.cosmicoriginsandroid.foliomodel.Overlay;
import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The values given for one part of a Folio: an Article, or the htmlresources part. The
 * distribution metadata fills the download values; the Article's own Folio.xml fills the layout
 * values. A null field means "not given"; updateWith leaves the stored value as it is for it.
 */
public class ArticleDescriptor {
   /**
    * The part id; the server knows the part by this id too.
    */
   public String id;
   /**
    * Boxed, like the other numbers here, so that null can stand for a value not given.
    */
   public Integer serverVersion;
   /**
    * The position of the Article in the Folio, from 0.
    */
   public Integer index;
   /**
    * The name of the Section the part belongs to; "" for the default Section.
    */
   public String section;
   public Long downloadSize;
   /**
    * Compared with String.equals in updateWith, so any difference in the string, case included,
    * counts as a change.
    */
   public String md5;
   public Long uncompressedSize;
   /**
    * Null becomes NORMAL in a new part and keeps the stored priority in updateWith.
    */
   public DownloadPriority downloadPriority;

   /* ----- Metadata ----- */
   public String title;
   public String description;
   public String author;
   public String kicker;
   /**
    * Boolean rather than boolean, so these flags can also be absent.
    */
   public Boolean isAdvertisement;
   public Boolean hideFromToc;

   /* ----- Layout ----- */
   public SupportedOrientations orientations;
   /**
    * The direction the pages of the Article follow each other.
    */
   public LayoutType layout;
   /**
    * The orientations in which the Article scrolls as one long page (NONE for never).
    */
   public SupportedOrientations smoothScrolling;

   /* ----- Content (the Article's own Folio.xml) ----- */
   /**
    * The local folder of the part (a folio read from storage gives it); null leaves the stored one.
    */
   public File root;
   /**
    * The page images, in order, per orientation (empty for an orientation not supported).
    */
   public List<Asset> portraitPages = new ArrayList<Asset>();
   /**
    * The lists start empty rather than null, so readers can iterate them without a check unless a
    * caller sets null.
    */
   public List<Asset> landscapePages = new ArrayList<Asset>();
   /**
    * The top level overlays, bottom one first; their bounds are in Article coordinates.
    */
   public List<Overlay> overlays = new ArrayList<Overlay>();
}
