/*
 * Reads the application_settings raw XML resource once, at construction, into a flat map and
 * serves typed lookups from it. ConfigXmlParser descends only into the Android element under the
 * root. It stores each element with non-empty trimmed text under the slash-joined path of tag
 * names below Android, the store tag found inside Marketplace under the Marketplace key, and
 * Rendition attributes as a TargetDimension list under SupportedRenditions. The typed getters
 * return null for missing keys or values they cannot convert, and getMarketplace falls back to
 * NONE. A missing context or a read or parse failure is logged, leaving only entries stored before
 * it.
 */
package com.valnezo.cosmicoriginsandroid.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.valnezo.cosmicoriginsandroid.MainApplication;
import com.valnezo.cosmicoriginsandroid.R;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLog;
import com.valnezo.cosmicoriginsandroid.debug.log.DpsLogCategory;
import com.valnezo.cosmicoriginsandroid.foliomodel.TargetDimension;
import com.valnezo.cosmicoriginsandroid.library.model.Marketplace;
import com.valnezo.cosmicoriginsandroid.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains settings used by the viewer.
 */
@Singleton
public class ConfigService
{
    /**
     * Keys are the element names below Android joined by slashes, as processSubTag builds them;
     * for example, text inside the Marketplace, AMAZON_TAG and DefaultSubscription elements is
     * stored under the value of AMAZON_DEFAULTSUB.
     */
    public static final String ACCOUNT_ID = "AccountId";
    
    public static final String AMAZON_DEFAULTSUB = "Marketplace/Amazon/DefaultSubscription";

    public static final String ANALYTICS_ACCOUNT_ID = "Analytics/AccountId";
    public static final String ANALYTICS_PUBLICATION_ID = "Analytics/PublicationId";
    public static final String ANALYTICS_SEGMENT_ID = "Analytics/SegmentId";
    public static final String ANALYTICS_SHOW_OPTIN_DIALOG = "Analytics/ShowOptInDialog";

    public static final String AUTO_OPEN_FOLIO_AFTER_DOWNLOAD = "AutoOpenFolioAfterDownload";
    public static final String CREATE_ACCOUNT_URL = "SignInUi/CreateAccountUrl";
    public static final String ENTITLEMENT_BANNER_AUTO_HIDE = "AutoHideEntitlementBanner";
    public static final String ENTITLEMENT_BANNER_HEIGHT = "EntitlementBannerHeight";
    public static final String ENTITLEMENT_ORIGIN = "Endpoints/EntitlementOrigin";
    public static final String FORGOT_PASSWORD_URL = "SignInUi/ForgotPasswordUrl";
    public static final String FULFILLMENT_EDGE = "Endpoints/FulfillmentEdge";
    public static final String FULFILLMENT_ORIGIN = "Endpoints/FulfillmentOrigin";
    public static final String INTEGRATOR_ID = "IntegratorId";
    /**
     * Besides any leaf text, this key also receives the tag name of a GOOGLEPLAY_TAG or AMAZON_TAG
     * element found inside Marketplace, which getMarketplace compares against.
     */
    public static final String MARKETPLACE = "Marketplace";
    public static final String PRIVACY_POLICY_URL = "PrivacyPolicyUrl";
    public static final String SCALE_UP_FOLIOS_MAXIMUM = "ScaleUpFoliosMaximum";
    public static final String TITLE_DISPLAY_PROPERTY = "TitleDisplayProperty";
    
    private static final String AMAZON_TAG = "Amazon";
    private static final String GOOGLEPLAY_TAG = "GooglePlay";
    /**
     * Serves both as the element name whose Rendition children are collected and as the map key
     * holding the resulting TargetDimension collection.
     */
    private static final String SUPPORTED_RENDITIONS_TAG = "SupportedRenditions";
    
    /**
     * Read once at class initialization; if the application context is not available then, it
     * stays null and every instance is built with an empty map unless the field is reassigned
     * first.
     */
    protected static Context _appContext = MainApplication.getAppContext();
    
    /**
     * Values are Strings except under SUPPORTED_RENDITIONS_TAG, which holds a Collection of
     * TargetDimension; the map is filled only during construction.
     */
    private final Map<String, Object> _settings;

    @Inject
    public ConfigService()
    {
        _settings = new HashMap<String, Object>();

        try
        {
            if (_appContext != null)
            {
                // The parser writes into _settings as it goes, so a failure caught below keeps
                // whatever entries were stored before it.
                ConfigXmlParser.parseConfigXml(_appContext.getResources().openRawResource(R.raw.application_settings), _settings);
                
            }
            else
            {
                DpsLog.e(DpsLogCategory.CONFIGURATION, "ConfigService doesn't have access to the App Context!");
            }
        }
        catch (Resources.NotFoundException e)
        {
            DpsLog.e(DpsLogCategory.CONFIGURATION, "Failed to find the application-settings.xml file", e);
        }
        catch (XmlPullParserException e)
        {
            DpsLog.e(DpsLogCategory.CONFIGURATION, "Failed to parse the application-settings.xml file", e);
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.CONFIGURATION, "Failed to parse the application-settings.xml file", e);
        }
    }
    
    /**
     * Used to get an application setting value as a string.
     */
    public String getString(final String settingName)
    {
        // Returns null for a missing key; the cast presumes a String value, so
        // SUPPORTED_RENDITIONS_TAG must be read through getSupportedRenditions instead.
        return (String) _settings.get(settingName);
    }
    
    /**
     * Used to get an application setting value as an integer.
     */
    public Integer getInteger(final String settingName)
    {
        Integer ret = null;
        
        String intString = getString(settingName);
        
        if (intString != null)
        {
            // Ints.tryParse returns null instead of throwing: "42" gives 42, while "4.2", "42px"
            // or a value beyond the int range such as "3000000000" gives null.
            ret = Ints.tryParse(intString);
        }
        
        return ret;
    }
    
    /**
     * Used to get an application setting value as a float.
     */
    public Float getFloat(final String settingName)
    {
        Float ret = null;
        
        String floatString = getString(settingName);
        
        if (floatString != null)
        {
            // Floats.tryParse returns null for text it cannot parse, so "1.5" gives 1.5f and "abc"
            // gives null.
            ret = Floats.tryParse(floatString);
        }
        
        return ret;
    }
    
    /**
     * Used to get an application setting value as a Boolean.
     */
    public Boolean getBoolean(final String settingName)
    {
        Boolean ret = null;
        
        String boolString = getString(settingName);
        
        if (boolString != null)
        {
            // Matching ignores case, so "TRUE" gives true; any other text such as "yes" or "1"
            // leaves the result null rather than false.
            if ("true".equalsIgnoreCase(boolString))
            {
                ret = true;
            }
            else if ("false".equalsIgnoreCase(boolString))
            {
                ret = false;
            }
        }
        
        return ret;
    }
    
    /**
     * Used to get the marketplace that configuration is targeted for.
     */
    public Marketplace getMarketplace()
    {
        Marketplace marketplace = Marketplace.NONE;
        
        try
        {
            // A missing setting makes getString return null and equals throw, which the catch
            // turns into NONE; the comparison is case-sensitive, so "googleplay" also yields NONE.
            if (getString(MARKETPLACE).equals(GOOGLEPLAY_TAG))
            {
                marketplace = Marketplace.GOOGLE;
            }
            else if (getString(MARKETPLACE).equals(AMAZON_TAG))
            {
                marketplace = Marketplace.AMAZON;
            }
        }
        catch (Throwable t)
        {
            // leave marketplace as NONE
        }
        
        return marketplace;
    }
    
    /**
     * Gets the rendition sizes supported by the device specified in the config file
     * Use the rendition sizes for targeting content or creating/storing content roles.
     * 
     * @return The collection of renditions, or null if none are supported.
     */
    @SuppressWarnings("unchecked")
    public Collection<TargetDimension> getSupportedRenditions()
    {
        // Null when no Rendition was stored; if every TargetDimension construction threw, the list
        // was still created, and it is returned empty.
        return (Collection<TargetDimension>) _settings.get(SUPPORTED_RENDITIONS_TAG);
    }
    
    /**
     * Gets the rendition sizes supported by the device specified in the config file
     * Returns the list as a string.
     * Use this method to send supported rendition sizes to the server.
     * 
     * @return A comma-separated string of renditions, or null if none are supported.
     */
    public String getSupportedRenditionsAsServerString()
    {
        Collection<TargetDimension> supportedRenditions = getSupportedRenditions();
        
        String supportedRenditionsAsString = null;
        // Both null and an empty collection give null; otherwise each element's toString() is
        // joined with commas and no spaces, so two renditions give "first,second".
        if (supportedRenditions != null && supportedRenditions.size() > 0) {
            supportedRenditionsAsString = Joiner.on(",").join(supportedRenditions);
        }
        
        return supportedRenditionsAsString;
    }
    
    /**
     * Using the absence of an AccountId to determine if this is an AdobeContentViewer build
     */
    public boolean isAdobeContentViewer()
    {
        return Strings.isNullOrEmpty(getString(ACCOUNT_ID));
    }
    
    /**
     * An application settings XML parser.
     */
    private static class ConfigXmlParser extends BaseXmlParser
    {
        private static final String ANDROID_TAG = "Android";
        private static final String LONG_EDGE_TAG = "LongEdge";
        private static final String MARKETPLACE_TAG = "Marketplace";
        private static final String RENDITION_TAG = "Rendition";
        private static final String SETTINGS_TAG = "Settings";
        private static final String SHORT_EDGE_TAG = "ShortEdge";
        
        public static void parseConfigXml(final InputStream configInputStream, final Map<String, Object> settingsMap)
                throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(configInputStream);
            
            // first start tag (<Settings>)
            parser.nextTag();
            
            try
            {
                // The loop starts on the root's start tag, which the SETTINGS_TAG check passes
                // over, and stops at the first END_TAG it reaches; processAndroidTag returns with
                // the parser on Android's end tag, so the following next() moves on to the next
                // sibling.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next())
                {
                    if (parser.getEventType() == XmlPullParser.START_TAG)
                    {
                        String tagName = parser.getName();
                        if (!SETTINGS_TAG.equals(tagName))
                        {
                            // Only Android children of the root are read; any other child is
                            // handed to skipTag.
                            if (ANDROID_TAG.equals(tagName))
                            {
                                processAndroidTag(parser, settingsMap);
                            }
                            else
                            {
                                skipTag(parser);
                            }
                        }
                    }
                }
            }
            finally 
            {
                // The constructor opens the resource stream and never closes it, so it is closed
                // here whether or not parsing succeeded; a failure to close is ignored.
                if (configInputStream != null)
                {
                    try
                    {
                        configInputStream.close();
                    }
                    catch (Exception e)
                    {
                        // squash this exception as it is not important.
                    }
                }
            }
        }
        
        private static void processAndroidTag(final XmlPullParser parser, final Map<String, Object> settingsMap) throws XmlPullParserException,
        IOException
        {
            // Steps past the Android start tag so processSubTag's loop begins among its children,
            // with an empty prefix so keys start at Android's children.
            parser.next();
            processSubTag(parser, settingsMap, "");
        }
        
        /**
         * Walks the elements at one level until the enclosing END_TAG, recursing into any element
         * without trimmed text; settingName is the accumulated path with a trailing slash, for
         * example "" at the top and "Marketplace/" inside Marketplace.
         */
        private static void processSubTag(final XmlPullParser parser, final Map<String, Object> settingsMap, final String settingName)
                throws XmlPullParserException, IOException
                {
            
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next())
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    String tagName = parser.getName();
                    
                    // get supported rendition settings list
                    if (settingName.startsWith(SUPPORTED_RENDITIONS_TAG) && tagName.equals(RENDITION_TAG))
                    {
                        processRenditionTag(parser, settingsMap);
                    }
                    
                    String tagText = readXmlTextNoFail(parser).trim();
                    
                    // save supported marketplace to settings map
                    if (settingName.startsWith(MARKETPLACE_TAG) && (tagName.equals(GOOGLEPLAY_TAG) || tagName.equals(AMAZON_TAG)))
                    {
                        settingsMap.put(MARKETPLACE_TAG, tagName);
                    }
                    
                    // Non-empty text makes a leaf keyed by the full path, such as "AccountId"
                    // directly under Android or "Analytics/AccountId" inside Analytics, and a
                    // repeated path overwrites the earlier value; otherwise the element is treated
                    // as a container and its children are walked with the extended prefix.
                    if (!Strings.isNullOrEmpty(tagText))
                    {
                        settingsMap.put(settingName + tagName, tagText);
                    }
                    else
                    {
                        processSubTag(parser, settingsMap, settingName + tagName + "/");
                    }
                }
            }
                }
        
        private static void processRenditionTag(final XmlPullParser parser, final Map<String, Object> settingsMap)
        {
            // Both attributes must be present and parse as ints, or the Rendition is ignored
            // without logging; ShortEdge="768" LongEdge="1024" becomes TargetDimension(1024, 768),
            // long edge first.
            String shortEdgeString = parser.getAttributeValue(null, SHORT_EDGE_TAG);
            String longEdgeString = parser.getAttributeValue(null, LONG_EDGE_TAG);
            
            if (shortEdgeString != null && longEdgeString != null)
            {
                Integer shortEdge = Ints.tryParse(shortEdgeString);
                Integer longEdge = Ints.tryParse(longEdgeString);
                
                if (shortEdge != null && longEdge != null)
                {
                    @SuppressWarnings("unchecked")
                    Collection<TargetDimension> supportedRenditions = (Collection<TargetDimension>) settingsMap.get(SUPPORTED_RENDITIONS_TAG);
                    
                    // The list is created on the first valid pair and stored before the add, so it
                    // exists even if that TargetDimension constructor throws.
                    if (supportedRenditions == null)
                    {
                        supportedRenditions = new ArrayList<TargetDimension>();
                        settingsMap.put(SUPPORTED_RENDITIONS_TAG, supportedRenditions);
                    }
                    
                    try
                    {
                        supportedRenditions.add(new TargetDimension(longEdge, shortEdge));
                    }
                    catch (IllegalArgumentException e)
                    {
                        DpsLog.e(DpsLogCategory.CONFIGURATION, e);
                    }
                    
                }
            }
        }
        
    }
}
