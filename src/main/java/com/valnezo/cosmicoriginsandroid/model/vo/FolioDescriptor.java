/*
 * Gathers a Folio's values together with its Section and part descriptors, as plain public fields
 * that Folio.updateWith reads.
 */
package com.valnezo.cosmicoriginsandroid.model.vo;

import com.valnezo.cosmicoriginsandroid.foliomodel.SupportedOrientations;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.utils.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The values the server (or a local operation) gives for one Folio. A null field means "not
 * given"; Folio.updateWith leaves the stored value as it is for it. The two lists are never null.
 */
public class FolioDescriptor {
   public String id;

   /* ----- Version ----- */
   public Version formatVersion;
   public Version targetViewerVersion;
   /**
    * Boxed, as are the other numbers and flags here, so that null can mean not given.
    */
   public Integer serverVersion;

   /* ----- Metadata ----- */
   public Date date;
   public Date lastUpdated;
   public String magazineTitle;
   public String folioNumber;
   public String description;
   /**
    * A SupportedOrientations value, the same type ArticleDescriptor uses for an Article's
    * orientations.
    */
   public SupportedOrientations orientation;
   public Boolean isRightBinding;
   public TargetDimension targetDimensions;
   public String subpath;
   public String filter;
   public Date coverDate;
   public String issueId;
   public String productId;
   public Boolean isFree;
   public Boolean hasSections;
   public String price;
   public String entitlementType;
   public String subscriberId;
   public String subscriberType;
   public Integer landscapePreviewVersion;
   public Integer portraitPreviewVersion;
   public Long downloadSize;

   /**
    * The local folder of the Folio; null leaves the stored one.
    */
   public File root;

   /* ----- Parts ----- */
   public List<SectionDescriptor> sectionDescriptors = new ArrayList<SectionDescriptor>();
   /**
    * Each entry describes one part; see ArticleDescriptor for how null fields in it are treated.
    */
   public List<ArticleDescriptor> articleDescriptors = new ArrayList<ArticleDescriptor>();

   /**
    * When true, updateWith only updates the parts it already has; it neither adds nor removes any.
    */
   public boolean updateOnly = false;
}
