/*
 * Parses an XML menu description into a tree of application, sections and pages, and carries that
 * tree between components as a Parcelable. The XML constructor first fills static tables of
 * element, attribute and internet-mode names, then hands the pull parser to readApplicationXml.
 * That method walks start and end tags while tracking one current node, and links each new node to
 * it as parent. Each page is bound by reflection to a fragment, activity or factory class found
 * from its name, and a page placed directly under the application gets a section of its own. The
 * nested classes write themselves to a Parcel in a fixed field order, and each section is prefixed
 * by an int type tag so that a mutable section is rebuilt as its own class.
 */
package com.renrinix.freeflight3.menusmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.arsdk.argraphics.ARFragment;
import com.renrinix.arsdk.argraphics.ARTableViewData;
import com.renrinix.freeflight3.utils.ARFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Owns the root ARMenuApplication built from XML or read from a Parcel. That root is the only
 * state this object writes to a Parcel; the static name tables are used only while parsing.
 */
public class ARMenusManager implements Parcelable
{
    private static final String TAG = ARMenusManager.class.getSimpleName();

    /**
     * Delegates to the Parcel constructor, which reads back the single ARMenuApplication written
     * by writeToParcel.
     */
    public static final Creator<ARMenusManager> CREATOR = new Creator<ARMenusManager>()
    {
        @Override
        public ARMenusManager createFromParcel( Parcel in )
        {
            return new ARMenusManager( in );
        }

        @Override
        public ARMenusManager[] newArray( int size )
        {
            return new ARMenusManager[size];
        }
    };

    /**
     * Booleans travel through the Parcel as ints. True becomes 1 and false becomes 0, and
     * intToBoolean treats any non-zero value as true, so the pair round-trips.
     */
    private static int booleanToInt( boolean b )
    {
        return b ? 1 : 0;
    }

    private static boolean intToBoolean( int b )
    {
        return b != 0;
    }

    /**
     * These tables map enum ordinals to the XML names the parser compares against. They are
     * static, so every instance shares them, and each XML construction rewrites them.
     */
    static String xml_elements_table[];
    static String xml_element_params_table[];
    static String xml_element_internet_table[];

    /**
     * initTables must run before readApplicationXml, because the parser reads element and
     * attribute names from the tables. Parser exceptions propagate to the caller. If the XML has
     * no application element, the stored application is null.
     */
    public ARMenusManager( XmlResourceParser xml, Context ctx ) throws IOException, XmlPullParserException
    {
        initTables();
        this.aRMenuApplication = readApplicationXml( xml, ctx );
    }

    /**
     * Reads only the application. The name tables are not filled here, because they are needed
     * only for parsing. The ARMenuApplication class loader lets the Parcel find that class's
     * CREATOR.
     */
    public ARMenusManager( Parcel in )
    {
        this.aRMenuApplication = in.readParcelable( ARMenuApplication.class.getClassLoader() );
    }

    /**
     * Returns null when the parsed XML contained no application element.
     */
    public ARMenuApplication getaRMenuApplication()
    {
        return aRMenuApplication;
    }

    private ARMenuApplication aRMenuApplication = null;

    /**
     * Each array has one slot per enum value before the MAX sentinel, indexed by ordinal. An enum
     * value added without a matching assignment leaves a null slot. A null element name never
     * matches a tag, because equals(null) is false.
     */
    private void initTables()
    {
        xml_elements_table = new String[eXML_ELEMENTS.XML_ELEMENT_MAX.ordinal()];

        xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_APPLICATION.ordinal()] = "application";
        xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_PAGE.ordinal()] = "page";
        xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_SECTION.ordinal()] = "section";
        xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_MUTABLE_SECTION.ordinal()] = "mutableSection";

        xml_element_params_table = new String[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_MAX.ordinal()];

        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NAME.ordinal()] = "name";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_TITLE.ordinal()] = "title";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_LANGID.ordinal()] = "langid";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_ICON.ordinal()] = "icon";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_HIDE_OUTSIDE_US.ordinal()] = "hideOutsideUS";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_INAPPPURCHASE.ordinal()] = "inAppPurchase";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_POSITION.ordinal()] = "position";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_PRODUCT_IDS.ordinal()] = "productIDs";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_SKYCONTROLLER.ordinal()] = "skycontroller";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_CONNECTEDTOSKYCONTROLLER.ordinal()] = "connectedToSkycontroller";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NEED_ACADEMY_CONNECTED.ordinal()] = "needAcademyConnected";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NEED_GOOGLE_PLAY_SERVICES.ordinal()] = "needGooglePlayServices";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_INTERNET.ordinal()] = "internet";
        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_FORMAT.ordinal()] = "format";

        // Internet modes are matched by exact, case-sensitive comparison with these strings. For
        // example, "WiFi" matches no mode.
        xml_element_internet_table = new String[eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_MAX.ordinal()];

        xml_element_internet_table[eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_ALL.ordinal()] = "all";
        xml_element_internet_table[eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_3G4G.ordinal()] = "3g4g";
        xml_element_internet_table[eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_WIFI.ordinal()] = "wifi";
        xml_element_internet_table[eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_NOT_REQUIRED.ordinal()] = "notrequired";
    }

    /**
     * Processes events in document order, keeping currentMenuObject as the node that new children
     * attach to. Start tags create nodes and descend into them, and end tags climb back through
     * getParent. Text and other events are ignored. Returns the last application element seen, or
     * null if there was none.
     */
    private ARMenuApplication readApplicationXml( XmlPullParser parser, Context ctx ) throws XmlPullParserException, IOException
    {
        ARMenuApplication aRMenuApplication = null;
        ARMenuObject currentMenuObject = null;

        // Set when an element appears under a parent the parser does not accept. Nothing clears it
        // later, so from then on end tags show the error dialog instead of climbing the tree.
        boolean parsingError = false;

        // parser.next() advances before the first check, so the START_DOCUMENT event the parser
        // begins on is skipped.
        while( parser.next() != XmlPullParser.END_DOCUMENT )
        {
            // getName is read for every event, but it is compared only inside the start and end
            // tag branches.
            String textField = parser.getName();

            if( parser.getEventType() == XmlPullParser.START_TAG )
            {
                // Each application start tag builds a fresh root and makes it current. A later
                // application element replaces the earlier one as the returned value.
                if( textField.equals( xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_APPLICATION.ordinal()] ) )
                {
                    // Arguments are name, langid (defaulting to ATTRIBUTE_DEFAULT_VALUE when
                    // absent), title and icon file name. An absent name, title or icon stays null.
                    aRMenuApplication = new ARMenuApplication( readAttribute( parser,
                                                                              xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NAME.ordinal()] ),
                                                               readAttribute( parser,
                                                                              xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_LANGID.ordinal()],
                                                                              ATTRIBUTE_DEFAULT_VALUE ),
                                                               readAttribute( parser,
                                                                              xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_TITLE.ordinal()] ),
                                                               readAttribute( parser,
                                                                              xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_ICON.ordinal()] ) );

                    // getTitle resolves langid as a string resource first. So the name is copied
                    // in only when the raw title is missing and langid names no string resource.
                    if( aRMenuApplication.getTitle() == null ) aRMenuApplication.setTitle( aRMenuApplication.getName() );

                    currentMenuObject = aRMenuApplication;
                }
                else if( textField.equals( xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_PAGE.ordinal()] ) )
                {

                    // A page is accepted only when the current node is the application or a
                    // section. A page nested inside another page, or one appearing before any
                    // application, sets parsingError and creates nothing.
                    if( ( currentMenuObject != null ) && ( ( ARMenuApplication.class.isAssignableFrom( currentMenuObject.getClass() ) ) || currentMenuObject instanceof ARMenuSection ) )
                    {
                        ARMenuPage arMenuPage = new ARMenuPage( readAttribute( parser,
                                                                               xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NAME.ordinal()] ),
                                                                readAttribute( parser,
                                                                               xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_LANGID.ordinal()],
                                                                               ATTRIBUTE_DEFAULT_VALUE ),
                                                                readAttribute( parser,
                                                                               xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_TITLE.ordinal()] ),
                                                                readAttribute( parser,
                                                                               xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_ICON.ordinal()] ) );

                        // The format attribute is stored as read, including null when it is
                        // absent.
                        arMenuPage.setFormat( readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_FORMAT.ordinal()] ) );

                        if( arMenuPage.getTitle() == null ) arMenuPage.setTitle( arMenuPage.getName() );

                        // Without this attribute, the page's products stay null. With it, products
                        // is a list, possibly empty.
                        String productIdsString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_PRODUCT_IDS.ordinal()] );

                        if( productIdsString != null )
                        {
                            List<ARDISCOVERY_PRODUCT_ENUM> productIds = new ArrayList<>();

                            for( ARDISCOVERY_PRODUCT_ENUM product : ARDISCOVERY_PRODUCT_ENUM.values() )
                            {
                                // Each known product ID is formatted as four lowercase hex digits,
                                // and a product is included when that text appears anywhere in the
                                // attribute. For example, ID 165 gives "00a5", so "00a5,00b2"
                                // selects it. No separator is required, and case matters.
                                String pid = String.format("%04x",ARDiscoveryService.getProductID( product ) );

                                if( productIdsString.contains( pid ) )
                                {
                                    productIds.add( product );
                                }
                            }

                            arMenuPage.setProducts( productIds );
                        }

                        String inAppPurchaseString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_INAPPPURCHASE.ordinal()] );

                        // Only the exact value "1" marks an in-app purchase. Any other value, or
                        // no attribute, leaves the flag false.
                        if( inAppPurchaseString != null && inAppPurchaseString.equals( "1" ) )
                        {
                            arMenuPage.setInAppPurchase( true );
                        }

                        String skyControllerString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_SKYCONTROLLER.ordinal()] );

                        // The mode is cleared first. Afterwards only "only" or "no" sets it, so
                        // absent or unknown values leave it null.
                        arMenuPage.setSkyControllerMode( null );

                        if( skyControllerString != null )
                        {
                            if( skyControllerString.equals( "only" ) )
                            {
                                arMenuPage.setSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY );
                            }
                            else if( skyControllerString.equals( "no" ) )
                            {
                                arMenuPage.setSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_NO );
                            }
                        }

                        // Uses the same "only" / "no" mapping as the previous attribute, and
                        // leaves null for anything else.
                        String connectedToSyControllerString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_CONNECTEDTOSKYCONTROLLER.ordinal()] );

                        arMenuPage.setConnectedToSkyControllerMode( null );

                        if( connectedToSyControllerString != null )
                        {
                            if( connectedToSyControllerString.equals( "only" ) )
                            {
                                arMenuPage.setConnectedToSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_ONLY );
                            }
                            else if( connectedToSyControllerString.equals( "no" ) )
                            {
                                arMenuPage.setConnectedToSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE.XML_ELEMENT_SKYCONTROLLER_NO );
                            }
                        }

                        String needAcademyConnectedString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NEED_ACADEMY_CONNECTED.ordinal()] );

                        // Only "yes" and "no" are mapped. Absent or other values leave the field
                        // at its default of null.
                        if( needAcademyConnectedString != null )
                        {
                            if( needAcademyConnectedString.equals( "yes" ) )
                            {
                                arMenuPage.setNeedAcademyConnected( eXML_ELEMENT_ACADEMY_CONNECTION.XML_ELEMENT_NEED_CONNECTION );
                            }
                            else if( needAcademyConnectedString.equals( "no" ) )
                            {
                                arMenuPage.setNeedAcademyConnected( eXML_ELEMENT_ACADEMY_CONNECTION.XML_ELEMENT_DONT_NEED_CONNECTION );
                            }
                        }

                        // Only "yes" and "no" are mapped. Absent or other values leave the field
                        // null.
                        String needGooglePlayServicesString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NEED_GOOGLE_PLAY_SERVICES.ordinal()] );

                        if( needGooglePlayServicesString != null )
                        {
                            if( needGooglePlayServicesString.equals( "yes" ) )
                            {
                                arMenuPage.setNeedGooglePlayServices( eXML_ELEMENT_GOOGLE_PLAY_SERVICES.XML_ELEMENT_NEED_GOOGLE_PLAY_SERVICES );
                            }
                            else if( needGooglePlayServicesString.equals( "no" ) )
                            {
                                arMenuPage.setNeedGooglePlayServices( eXML_ELEMENT_GOOGLE_PLAY_SERVICES.XML_ELEMENT_DONT_NEED_GOOGLE_PLAY_SERVICES );
                            }
                        }

                        String isRestrictedToUSString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_HIDE_OUTSIDE_US.ordinal()] );

                        // Only the exact ATTRIBUTE_TRUE_VALUE "yes" restricts the page. Anything
                        // else, including "1" or "true", sets false.
                        if( ( isRestrictedToUSString != null ) && ( isRestrictedToUSString.equals( ATTRIBUTE_TRUE_VALUE ) ) )
                        {
                            arMenuPage.setIsRestrictedToUS( true );
                        }
                        else
                        {
                            arMenuPage.setIsRestrictedToUS( false );
                        }

                        // The parent must be set before the class lookup, because
                        // getPackageNameForPage builds the class name by walking up from the
                        // page's parent.
                        arMenuPage.setParent( currentMenuObject );
                        Class<?> cls;

                        try
                        {
                            // The class name is com.renrinix.freeflight3.<nearest ancestor page name
                            // or this page's name>.<page name>. For example, page "foo" under a
                            // section resolves to com.renrinix.freeflight3.foo.foo. If no such class
                            // exists, the page is left not present, inactive and without fragment,
                            // activity or factory classes.
                            cls = Class.forName ( getPackageNameForPage( ctx, arMenuPage ));

                            // This is reached only when Class.forName found the class. A page
                            // whose class is missing skips the rest of this block and keeps
                            // isPresent and isActive false.
                            arMenuPage.setPresent ( cls != null );

                            if( arMenuPage.isPresent() )
                            {
                                // When the attribute is present, the page starts inactive even if
                                // the value matches no mode. For example, internet="wifi" sets
                                // XML_ELEMENT_INTERNET_WIFI, while internet="lte" leaves the
                                // default XML_ELEMENT_INTERNET_NOT_REQUIRED.
                                String internetString = readAttribute( parser, xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_INTERNET.ordinal()] );

                                if( internetString != null )
                                {
                                    for( eXML_ELEMENT_INTERNET internet : eXML_ELEMENT_INTERNET.values() )
                                    {
                                        // The MAX sentinel is skipped because the table length
                                        // equals its ordinal, so indexing with it would be out of
                                        // bounds.
                                        if( internet.ordinal() < eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_MAX.ordinal() )
                                        {
                                            if( internetString.equals( xml_element_internet_table[internet.ordinal()] ) )
                                            {
                                                arMenuPage.setInternet( internet );
                                            }
                                        }
                                    }
                                    // Pages with an internet attribute start inactive
                                    arMenuPage.setActive( false );
                                }
                                else
                                {
                                    // A present page with no internet attribute is active straight
                                    // away.
                                    arMenuPage.setActive( true );
                                }
                            }
                            // Fragment is tested before activity, so a class can get only one of
                            // those two roles. The factory test below is independent, so a class
                            // can be both a fragment and a factory.
                            if( ARFragment.class.isAssignableFrom( cls ) )
                            {
                                Class<? extends ARFragment> fClass = (Class<? extends ARFragment>) cls;
                                arMenuPage.setFragmentClass( fClass );
                            }
                            else if( Activity.class.isAssignableFrom( cls ) )
                            {
                                Class<? extends Activity> aClass = (Class<? extends Activity>) cls;
                                arMenuPage.setActivityClass( aClass );
                            }
                            if (ARFactory.class.isAssignableFrom( cls ))
                            {
                                Class<? extends ARFactory> factClass = (Class<? extends ARFactory>) cls;
                                arMenuPage.setFactoryClass( factClass );
                            }
                        }
                        catch( ClassNotFoundException e )
                        {
                        }

                        // A page placed directly under the application is wrapped in a new
                        // one-page section. That section is appended to the application's
                        // sections, and the page keeps the application as its parent.
                        if( currentMenuObject instanceof ARMenuApplication )
                        {
                            // The section copies the page's name, langid and icon, and takes the
                            // page's resolved title from getTitle. Its parent is never set and it
                            // never becomes current, so end-tag handling never checks or climbs
                            // through it.
                            ARMenuSection arMenuSection = new ARMenuSection( arMenuPage.getName(),
                                                                             arMenuPage.getLangid(),
                                                                             arMenuPage.getTitle(),
                                                                             arMenuPage.getIconFileName() );

                            arMenuSection.getPages().add( arMenuPage );

                            ( (ARMenuApplication) currentMenuObject ).getSections().add( arMenuSection );

                            try
                            {
                                // This looks up a class named after the application, as
                                // com.renrinix.freeflight3.<app name>.<app name>. If that class is a
                                // factory, it replaces any factory class found for the page
                                // itself.
                                cls = Class.forName( "com.renrinix.freeflight3." + currentMenuObject.getName() + "." + currentMenuObject.getName() );
                                if (ARFactory.class.isAssignableFrom( cls ))
                                {
                                    Class<? extends ARFactory> factClass = (Class<? extends ARFactory>) cls;
                                    arMenuPage.setFactoryClass( factClass );
                                }
                            }
                            catch( ClassNotFoundException e )
                            {
                            }
                        }
                        else if( currentMenuObject instanceof ARMenuSection )
                        {
                            ( (ARMenuSection) currentMenuObject ).getPages().add( arMenuPage );
                        }

                        // The page becomes current so that its own end tag climbs back to its
                        // parent.
                        currentMenuObject = arMenuPage;
                    }
                    else
                    {
                        // Nothing is created for a rejected page, so currentMenuObject stays on
                        // the node that was current before.
                        parsingError = true;
                    }
                }
                else if( textField.equals( xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_SECTION.ordinal()] ) )
                {
                    // Sections are accepted only directly under the application. A section inside
                    // a section or a page sets parsingError.
                    if( ( currentMenuObject != null ) && ( ARMenuApplication.class.isAssignableFrom( currentMenuObject.getClass() ) ) )
                    {
                        ARMenuSection arMenuSection = new ARMenuSection( readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NAME.ordinal()] ),
                                                                         readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_LANGID.ordinal()],
                                                                                        ATTRIBUTE_DEFAULT_VALUE ),
                                                                         readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_TITLE.ordinal()] ),
                                                                         readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_ICON.ordinal()] ) );

                        // Uses the same fallback as the application: the name is copied into the
                        // title only when no title is given and langid names no string resource.
                        if( arMenuSection.getTitle() == null ) arMenuSection.setTitle( arMenuSection.getName() );

                        ( (ARMenuApplication) currentMenuObject ).getSections().add( arMenuSection );

                        // The parent lets the end tag climb back to the application.
                        // checkCurrentMenuObjectValidity also relies on the parent being an
                        // ARMenuApplication when it removes an empty section.
                        arMenuSection.setParent( currentMenuObject );

                        currentMenuObject = arMenuSection;
                    }
                    else
                    {
                        parsingError = true;
                    }
                }
                else if( textField.equals( xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_MUTABLE_SECTION.ordinal()] ) )
                {
                    if( ( currentMenuObject != null ) && ( ARMenuApplication.class.isAssignableFrom( currentMenuObject.getClass() ) ) )
                    {
                        // Reads the same attributes as a plain section. Being an ARMenuSection
                        // subclass, it goes into the same sections list, but it is kept even when
                        // empty.
                        ARMenuSection arMenuSection = new ARMenuMutableSection( readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_NAME.ordinal()] ),
                                                                                readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_LANGID.ordinal()],
                                                                                        ATTRIBUTE_DEFAULT_VALUE ),
                                                                                readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_TITLE.ordinal()] ),
                                                                                readAttribute( parser,
                                                                                        xml_element_params_table[eXML_ELEMENT_PARAMS.XML_ELEMENT_PARAM_ICON.ordinal()] ) );

                        if( arMenuSection.getTitle() == null ) arMenuSection.setTitle( arMenuSection.getName() );

                        ( (ARMenuApplication) currentMenuObject ).getSections().add( arMenuSection );

                        arMenuSection.setParent( currentMenuObject );

                        currentMenuObject = arMenuSection;
                    }
                    else
                    {
                        parsingError = true;
                    }
                }
            }
            else if( parser.getEventType() == XmlPullParser.END_TAG )
            {
                // Climbing applies to any end tag except application's, as long as the current
                // node has a parent. The closing tag is not checked against the current node, so
                // an unknown element's end tag inside a page also moves the current node up.
                if( ( currentMenuObject != null ) && ( textField.equals( xml_elements_table[eXML_ELEMENTS.XML_ELEMENT_APPLICATION.ordinal()] ) == false ) && ( currentMenuObject.getParent() != null ) )
                {
                    if( !parsingError )
                    {
                        // Validity is checked while the closing node is still current, so an empty
                        // section is removed before the parser returns to the application.
                        checkCurrentMenuObjectValidity( currentMenuObject );

                        currentMenuObject = currentMenuObject.getParent();
                    }
                    else
                    {
                        // The class label is the text after the last dot of the class name. For a
                        // section this gives "ARMenusManager$ARMenuSection", because nested class
                        // names use a dollar sign. Since the flag is never cleared, each later
                        // qualifying end tag shows another dialog.
                        showCustomAlertDialog( ctx, "Parsing Error", "The Parser found an error in the " + currentMenuObject.getClass()
                                                                                                                       .getName()
                                                                                                                       .substring( currentMenuObject.getClass()
                                                                                                                                                    .getName()
                                                                                                                                                    .lastIndexOf( "." ) + 1 ) + " named " + currentMenuObject.getName() );

                    }
                }
            }
        }
        // Returns the root of the last application element, or null when the XML had none.
        return aRMenuApplication;
    }

    /**
     * Used as the langid when the attribute is absent, and by resetPilotingSection as the
     * replacement langid.
     */
    private static final String ATTRIBUTE_DEFAULT_VALUE = "0";
    /**
     * Compared exactly and case-sensitively, so "Yes" does not count as true.
     */
    private static final String ATTRIBUTE_TRUE_VALUE = "yes";

    /**
     * Looks the attribute up with no namespace. An attribute that is present but empty returns ""
     * rather than the default.
     */
    private String readAttribute( XmlPullParser parser, String attributeName, String defaultValue )
    {
        String attr =  parser.getAttributeValue( null, attributeName );
        if ( attr == null )
        {
            attr = defaultValue;
        }

        return attr;
    }

    /**
     * Uses null as the default, so callers can test whether the attribute was present.
     */
    private String readAttribute( XmlPullParser parser, String attributeName )
    {
        return readAttribute(parser,attributeName,null);
    }

    /**
     * A plain section that closes with no pages is dropped from the application. A mutable section
     * is kept, because its pages are filled at runtime. Its parent is cast to
     * ARMenuApplication, which holds because sections are only accepted directly under the
     * application.
     */
    private void checkCurrentMenuObjectValidity( ARMenuObject currentMenuObject )
    {
        // List.remove(Object) uses equals, which ARMenuObject does not override, so exactly this
        // section instance is removed. For example, a plain section closing with zero pages is
        // removed, while one with a single page stays.
        if( ( currentMenuObject instanceof ARMenuSection ) && !( currentMenuObject instanceof ARMenuMutableSection ) && ( ( (ARMenuSection) currentMenuObject ).getPages().size() == 0 ) )
        {
            ( (ARMenuApplication) currentMenuObject.getParent() ).getSections().remove( currentMenuObject );
        }
    }

    /**
     * The dialog is built on the given context, the activity that parses the menu, and cannot be
     * cancelled. Its only button casts that context to Activity and finishes it.
     */
    protected void showCustomAlertDialog( final Context ctx, String title, String message )
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( ctx );

        TextView messageTitle = new TextView( ctx );
        messageTitle.setGravity( Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL );
        messageTitle.setText( title );

        messageTitle.setTextAppearance( ctx, android.R.style.TextAppearance_DeviceDefault_DialogWindowTitle );

        // Large and extra-large screens get the bigger title, because the masked size values grow
        // with screen size.
        if( ( ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) >= Configuration.SCREENLAYOUT_SIZE_LARGE )
        {
            messageTitle.setTextSize( 22 );
        }
        else
        {
            messageTitle.setTextSize( 18 );
        }

        // setTextSize takes scaled pixels while getTextSize returns pixels, and the cast applies
        // before the multiplication. For example, 22 at a scale of 2 gives 44 pixels and a height
        // of 176.
        messageTitle.setHeight( (int) messageTitle.getTextSize() * 4 );

        alertDialogBuilder.setCustomTitle( messageTitle );

        // Because the dialog is not cancellable, the only way to dismiss it is the ok button,
        // which finishes the hosting activity.
        AlertDialog alertDialog = alertDialogBuilder.setMessage( message )
                                                    .setCancelable( false )
                                                    .setPositiveButton( "ok",
                                                                        new DialogInterface.OnClickListener()
                                                                        {
                                                                            public void onClick( DialogInterface dialog, int id )
                                                                            {
                                                                                Activity a = (Activity) ctx;

                                                                                a.finish();
                                                                            }
                                                                        } )
                                                    .create();

        // The message view exists only after show(), so findViewById must come after this call to
        // return it.
        alertDialog.show();

        TextView messageText = (TextView) alertDialog.findViewById( android.R.id.message );

        messageText.setGravity( Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL );
    }

    public static final String APPLICATION_PACKAGE_NAME = "com.renrinix.freeflight3";

    /**
     * Builds the fully qualified class name for a page from APPLICATION_PACKAGE_NAME, a folder
     * name and the page name. The folder is the nearest page ancestor's name, or the page's own
     * name when no ancestor is a page. For example, page "foo" under a page "bar" gives
     * APPLICATION_PACKAGE_NAME + ".bar.foo".
     */
    private String getPackageNameForPage( Context ctx, ARMenuPage page )
    {
        ARMenuObject parent = page.getParent();

        String name = page.getName();

        boolean found = false;
        // The loop stops at the first ancestor that is a page. If it reaches the root without
        // finding one, name is still the page's own name.
        while( parent != null && found == false )
        {
            if( parent instanceof ARMenuPage )
            {
                name = parent.getName();
                found = true;
            }
            else
            {
                parent = parent.getParent();
            }
        }

        return APPLICATION_PACKAGE_NAME + "." + name + "." + page.getName();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Writes the whole tree through ARMenuApplication.writeToParcel. The reading side must use
        // ARMenusManager.CREATOR so that the layout matches.
        dest.writeParcelable( aRMenuApplication, flags );
    }

    /**
     * Builds a debug listing of every section that holds at least one page, whatever the
     * visibility. The index counts empty sections too, so it equals the position in getSections().
     * For example, sections with 2, 0 and 1 pages print as entries 0 and 2.
     */
    public String showVisiblePages()
    {
        StringBuilder bd = new StringBuilder();
        bd.append( "<Menu>" ).append( "\n" );

        int i = 0;

        for( ARMenuSection section : aRMenuApplication.getSections() )
        {
            if( section.pages.isEmpty() == false ) bd.append( "  " ).append( i ).append( ":" ).append( section ).append( "\n" );

            i++;
        }

        bd.append( "</Menu>" );

        return bd.toString();
    }

    /**
     * A section whose pages are added and removed at runtime rather than fixed by XML. For that
     * reason the parser keeps it even when it closes empty. Its Parcel type tag is 1.
     */
    public static class ARMenuMutableSection extends ARMenuSection
    {
        /**
         * This hides ARMenuSection's constant of the same name, which is 0. ARMenuSection.CREATOR
         * compares the tag it reads with this value to choose the subclass.
         */
        public static final int ARMENU_MUTABLE_SECTION_TYPE = 1;

        public static final Creator<ARMenuMutableSection> CREATOR = new Creator<ARMenuMutableSection>()
        {
            @Override
            public ARMenuMutableSection createFromParcel( Parcel in )
            {
                // The tag written by ARMenuSection.writeToParcel is consumed here. A mismatch is
                // only logged, and a mutable section is still built from the rest of the data.
                if ( ARMENU_MUTABLE_SECTION_TYPE != in.readInt() )
                    Log.e( TAG, "BAD ARMENU_MUTABLE_SECTION_TYPE" );
                // The Parcel constructor reads no tag itself, so the tag must already have been
                // consumed by a CREATOR.
                return new ARMenuMutableSection( in );
            }

            @Override
            public ARMenuMutableSection[] newArray( int size )
            {
                return new ARMenuMutableSection[size];
            }
        };

        public ARMenuMutableSection( String name, String langid, String title, String iconFileName )
        {
            super( name, langid, title, iconFileName );
        }

        public ARMenuMutableSection( Parcel in )
        {
            super( in );
        }

        @Override
        public boolean shouldBeDisplayed()
        {
            // A section named "ARDevices", ignoring case, is always shown. Any other mutable
            // section needs at least one visible page, so a single visible page is enough, unlike
            // a plain section.
            return getName().equalsIgnoreCase( "ARDevices" ) || visiblePages.size() > 0;
        }

        /**
         * Empties both lists. They are cleared separately because pages and visiblePages are
         * independent lists.
         */
        public void removeAllContents()
        {
            pages.clear();
            visiblePages.clear();
        }

        @Override
        public String toString()
        {
            StringBuilder bd = new StringBuilder();
            bd.append( "\n" );

            // The listing walks a copy of the pages rather than the live list.
            CopyOnWriteArrayList<ARMenuPage> pageArray = new CopyOnWriteArrayList<>( pages );

            // The header and footer appear only when there are pages, and newlines in the title
            // are turned into spaces to keep each entry on one line.
            if( pageArray.isEmpty() == false ) bd.append( "  <").append( this.getTitle().replaceAll( "\\n"," " ) ).append( " ARMenuMutableSection>" ).append( "\n" );

            int i = 0;

            for( ARMenuObject page : pageArray )
            {
                bd.append( "    " );

                // The star reflects each page's own isVisible flag, not whether it is in
                // visiblePages.
                if( page.isVisible() ) bd.append( "*" );

                bd.append( String.valueOf( i ) ).append( ":" ).append( page.toString() ).append( "\n" );

                i++;
            }

            if( pageArray.isEmpty() == false ) bd.append( "  </" ).append( this.getTitle().replaceAll( "\\n"," " ) ).append( ">" );

            return bd.toString();
        }

        /**
         * Adds to pages only. A page appears in visiblePages only through addVisiblePage.
         */
        public void addPage( ARMenuPage page )
        {
            pages.add( page );
        }

        /**
         * A null collection is ignored rather than passed on to addAll.
         */
        public void addPages( Collection<ARMenuPage> collection )
        {
            if ( collection != null )
                pages.addAll( collection );
        }

        /**
         * A null collection is ignored. removeAll matches by equals, which is identity for menu
         * objects.
         */
        public void removePages( Collection<ARMenuPage> collection )
        {
            if ( collection != null )
                pages.removeAll( collection );
        }

        /**
         * Adds to visiblePages only, without checking whether the page is also in pages or already
         * in this list.
         */
        public void addVisiblePage( ARMenuPage page )
        {
            visiblePages.add( page );
        }

        /**
         * Inherited writeToParcel writes this value as the leading type tag, which is how readers
         * tell this class apart from a plain section.
         */
        @Override
        public int describeContents()
        {
            return ARMENU_MUTABLE_SECTION_TYPE;
        }
    }

    /**
     * Groups pages under the application. It keeps every page in pages and a separately maintained
     * subset in visiblePages; the parser fills only pages.
     */
    public static class ARMenuSection extends ARMenuObject
    {
        public static final int ARMENU_MUTABLE_SECTION_TYPE = 0;

        public static final Creator<ARMenuSection> CREATOR = new Creator<ARMenuSection>()
        {
            @Override
            public ARMenuSection createFromParcel( Parcel in )
            {
                // Reads the leading type tag and dispatches: 1 builds a mutable section and
                // anything else a plain one. Both Parcel constructors then read the remaining
                // fields.
                return in.readInt() == ARMenuMutableSection.ARMENU_MUTABLE_SECTION_TYPE ? new ARMenuMutableSection( in ) : new ARMenuSection( in );
            }

            @Override
            public ARMenuSection[] newArray( int size )
            {
                return new ARMenuSection[size];
            }
        };

        /**
         * Both lists start empty. They hold separate references, so adding to one does not touch
         * the other.
         */
        protected List<ARMenuPage> pages;
        protected List<ARMenuPage> visiblePages;

        public ARMenuSection( String name, String langid, String title, String iconFileName )
        {
            super( name, langid, title, iconFileName );
            pages = new ArrayList<ARMenuPage>();
            visiblePages = new ArrayList<ARMenuPage>();
        }

        /**
         * The type tag has already been consumed by a CREATOR. The data then follows as base
         * fields, pages, then visible pages. The visible pages come back as separate page objects,
         * not shared with the entries in pages, and every page's parent is null.
         */
        public ARMenuSection( Parcel in )
        {
            super( in );
            pages = in.createTypedArrayList( ARMenuPage.CREATOR );
            visiblePages = in.createTypedArrayList( ARMenuPage.CREATOR );

        }

        /**
         * A plain section is shown only with two or more visible pages. For example, a section
         * with one visible page returns false.
         */
        public boolean shouldBeDisplayed()
        {
            return visiblePages.size() > 1;
        }

        public List<ARMenuPage> getPages()
        {
            return pages;
        }

        public List<ARMenuPage> getVisiblePages()
        {
            return visiblePages;
        }

        /**
         * The layout is the type tag from describeContents, the base object fields, all pages,
         * then visible pages. The readers in ARMenuSection.CREATOR and the Parcel constructor
         * expect exactly this order.
         */
        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeInt( describeContents() );
            super.writeToParcel( dest, flags );
            dest.writeTypedList( pages );
            dest.writeTypedList( visiblePages );
        }

        @Override
        public int describeContents()
        {
            return ARMENU_MUTABLE_SECTION_TYPE;
        }

        /**
         * The header and footer are printed only when pages is non-empty. Each page line is
         * prefixed with a star when the page's isVisible flag is set.
         */
        @Override
        public String toString()
        {
            StringBuilder bd = new StringBuilder();

            if ( pages.isEmpty() == false )
            {
                bd.append( "\n" );
                bd.append( "  <").append( getTitle().replaceAll( "\\n"," " ) ).append( " ARMenuSection>" ).append( "\n" );
            }

            int i = 0;

            for( ARMenuPage page : pages )
            {
                bd.append( "    " );
                if( page.isVisible() ) bd.append( "*" );
                bd.append( String.valueOf( i ) ).append( ":" ).append( page ).append( "\n" );
                i++;
            }

            if ( pages.isEmpty() == false )
            {
                bd.append( "  </" ).append( this.getTitle().replaceAll( "\\n"," " ) ).append(">");
            }

            return bd.toString();
        }
    }

    /**
     * The common base for application, section and page. It holds the XML attributes, the parent
     * link and state flags, and serializes the subset that writeToParcel lists.
     */
    public static class ARMenuObject implements ARTableViewData, Parcelable
    {
        public static final Creator<ARMenuObject> CREATOR = new Creator<ARMenuObject>()
        {
            @Override
            public ARMenuObject createFromParcel( Parcel in )
            {
                return new ARMenuObject( in );
            }

            @Override
            public ARMenuObject[] newArray( int size )
            {
                return new ARMenuObject[size];
            }
        };

        private String name;
        private String langid;
        private String title;
        private String iconFileName;

        private String format;

        /**
         * Set only by the parser and setParent. It is not written to a Parcel, so objects read
         * back have no parent.
         */
        private ARMenuObject parent;

        private boolean isVisible;
        private boolean isActive;
        private boolean isPresent;
        private boolean isRestrictedToUS;

        private boolean isInAppPurchase;
        private List<ARDISCOVERY_PRODUCT_ENUM> products;
        private eXML_ELEMENT_SKYCONTROLLERMODE isSkyControllerMode;
        private eXML_ELEMENT_SKYCONTROLLERMODE isConnectedToSkyControllerMode;
        private eXML_ELEMENT_ACADEMY_CONNECTION needAcademyConnection;
        private eXML_ELEMENT_GOOGLE_PLAY_SERVICES needGooglePlayServices;
        /**
         * Defaults to not required. The parser changes it only when the internet attribute matches
         * a mode.
         */
        private eXML_ELEMENT_INTERNET internet = eXML_ELEMENT_INTERNET.XML_ELEMENT_INTERNET_NOT_REQUIRED;

        /**
         * Non-section objects are always displayable. Sections override this with rules based on
         * their visible pages.
         */
        public boolean shouldBeDisplayed()
        {
            return true;
        }

        /**
         * langid is treated as the name of a string resource in the app package. When such a
         * resource exists, its text replaces the raw title; otherwise the raw title, possibly
         * null, is returned. ARApplication.getAppContext() must be available whenever langid is
         * non-null.
         */
        public String getTitle()
        {
            String localizedTitle = title;

            int id = 0;

            if( langid != null )
            {
                id = ARApplication.getAppContext().getResources()
                                  .getIdentifier( langid, "string", ARApplication.getAppContext().getPackageName() );
            }

            if( id != 0 )
            {
                localizedTitle = ARApplication.getAppContext().getResources().getString( id );
            }

            return localizedTitle;
        }

        /**
         * Returns the stored title without any resource lookup.
         */
        public String getRawTitle()
        {
            return title;
        }

        public void setTitle( String title )
        {
            this.title = title;
        }

        public String getFormat()
        {
            return format;
        }

        public void setFormat( String format )
        {
            this.format = format;
        }

        public String getIconFileName()
        {
            return iconFileName;
        }

        public void seticonFileName( String iconFileName )
        {
            this.iconFileName = iconFileName;
        }

        public ARMenuObject getParent()
        {
            return parent;
        }


        public void setParent( ARMenuObject parent )
        {
            this.parent = parent;
        }

        /**
         * These defaults describe a plain menu entry. ARMenuPage overrides isDevice.
         */
        @Override
        public boolean isDevice()
        {
            return false;
        }

        @Override
        public boolean isEnabled()
        {
            return true;
        }

        @Override
        public boolean isSelected()
        {
            return false;
        }

        public String getName()
        {
            return name;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public String getLangid()
        {
            return langid;
        }

        public void setLangid( String langid )
        {
            this.langid = langid;
        }


        public boolean isRestrictedToUS()
        {
            return isRestrictedToUS;
        }

        public void setIsRestrictedToUS( boolean isRestrictedToUS )
        {
            this.isRestrictedToUS = isRestrictedToUS;
        }

        public void setVisible( boolean isDisplayed )
        {
            this.isVisible = isDisplayed;
        }

        public boolean isVisible()
        {
            return isVisible;
        }

        public void setActive( boolean isActive )
        {
            this.isActive = isActive;
        }

        public boolean isActive()
        {
            return isActive;
        }

        public void setPresent( boolean isPresent )
        {
            this.isPresent = isPresent;
        }

        public boolean isPresent()
        {
            return isPresent;
        }

        public void setInAppPurchase( boolean isInAppPurchase )
        {
            this.isInAppPurchase = isInAppPurchase;
        }

        public boolean isInAppPurchase()
        {
            return isInAppPurchase;
        }

        public void setSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE isSkyControllerMode )
        {
            this.isSkyControllerMode = isSkyControllerMode;
        }

        public eXML_ELEMENT_SKYCONTROLLERMODE getSkyControllerMode()
        {
            return isSkyControllerMode;
        }

        public void setConnectedToSkyControllerMode( eXML_ELEMENT_SKYCONTROLLERMODE isConnectedToSkyControllerMode )
        {
            this.isConnectedToSkyControllerMode = isConnectedToSkyControllerMode;
        }

        public eXML_ELEMENT_SKYCONTROLLERMODE getConnectedToSkyControllerMode()
        {
            return isConnectedToSkyControllerMode;
        }

        public void setNeedAcademyConnected(eXML_ELEMENT_ACADEMY_CONNECTION needAcademyConnection)
        {
            this.needAcademyConnection = needAcademyConnection;
        }

        public eXML_ELEMENT_ACADEMY_CONNECTION getNeedAcademyConnected()
        {
            return needAcademyConnection;
        }

        public void setNeedGooglePlayServices(eXML_ELEMENT_GOOGLE_PLAY_SERVICES needGooglePlayServices)
        {
            this.needGooglePlayServices = needGooglePlayServices;
        }

        public eXML_ELEMENT_GOOGLE_PLAY_SERVICES getNeedGooglePlayServices()
        {
            return needGooglePlayServices;
        }

        public void setProducts( List<ARDISCOVERY_PRODUCT_ENUM> products )
        {
            this.products = products;
        }

        public List<ARDISCOVERY_PRODUCT_ENUM> getProducts()
        {
            return products;
        }

        public eXML_ELEMENT_INTERNET getInternet()
        {
            return internet;
        }

        public void setInternet( eXML_ELEMENT_INTERNET internet )
        {
            this.internet = internet;
        }

        /**
         * Uses the raw title with newlines replaced by spaces. An absent title prints as empty,
         * while an absent name, langid or icon prints as "null".
         */
        @Override
        public String toString()
        {
            String toString = this.getClass().getSimpleName();

            toString +=  " [ Name = " + name;
            toString +=  " | LangID = " + langid;

            String titleToDisplay = "";
            if( title != null )
                titleToDisplay = title.replaceAll( "\n", " " );

            toString +=  " | Title = " + titleToDisplay;
            toString +=  " | Visible = " + isVisible;
            toString +=  " | IconFileName = " + iconFileName + " ]";

            return toString;
        }

        public ARMenuObject( String name, String langid, String title, String iconFileName )
        {
            super();
            this.name = name;
            this.langid = langid;
            this.title = title;
            this.iconFileName = iconFileName;
        }

        /**
         * Reads the fields in exactly the order writeToParcel wrote them. parent is reset to null
         * because it is never written.
         */
        public ARMenuObject( Parcel in )
        {
            this.name = in.readString();
            this.langid = in.readString();
            this.title = in.readString();
            this.iconFileName = in.readString();
            this.format = in.readString();
            this.parent = null;
            // writeToParcel writes "<null>" for null strings, and it is turned back into null
            // here. A real value equal to "<null>" therefore also comes back as null. format is
            // not treated this way.
            this.name = "<null>".equals( name ) ? null : name;
            this.title = "<null>".equals( title ) ? null : title;
            this.langid = "<null>".equals( langid ) ? null : langid;
            this.iconFileName = "<null>".equals( iconFileName ) ? null : iconFileName;

            this.isVisible = intToBoolean( in.readInt() );
            this.isActive = intToBoolean( in.readInt() );
            this.isPresent = intToBoolean( in.readInt() );
            this.isInAppPurchase = intToBoolean( in.readInt() );

            boolean hasProducts = intToBoolean( in.readInt() );

            if ( hasProducts )
            {
                // Products travel as enum ordinals, so both ends must use the same
                // ARDISCOVERY_PRODUCT_ENUM order. Without the flag, products stay null.
                int[] productsInt = in.createIntArray();
                products = new ArrayList<ARDISCOVERY_PRODUCT_ENUM>();

                for ( int productInt : productsInt )
                    products.add( ARDISCOVERY_PRODUCT_ENUM.values()[productInt] );
            }

            // The internet mode travels as its ordinal and is looked up again in the enum values.
            this.internet = eXML_ELEMENT_INTERNET.values()[in.readInt()];
            this.isRestrictedToUS = intToBoolean( in.readInt() );
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The order here is the contract with the Parcel constructor: four marked strings, format,
         * four flags, product flag and optional ordinals, internet ordinal, then the US flag.
         * Fields not listed, such as the mode enums and parent, are not carried.
         */
        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            dest.writeString( name == null ? "<null>" : name );
            dest.writeString( langid == null ? "<null>" : langid );
            dest.writeString( title == null ? "<null>" : title );
            dest.writeString( iconFileName == null ? "<null>" : iconFileName );
            // format is written as is. Parcel carries a null string as null, so no marker is
            // needed.
            dest.writeString( format );
            dest.writeInt( booleanToInt( isVisible ) );
            dest.writeInt( booleanToInt( isActive ) );
            dest.writeInt( booleanToInt( isPresent ) );
            dest.writeInt( booleanToInt( isInAppPurchase ) );

            // The flag separates null from empty: an empty list writes 1 followed by an empty
            // array, and null writes 0 with no array.
            boolean hasProducts = ( products != null );
            dest.writeInt( booleanToInt( hasProducts ) );

            if ( products != null )
            {
                int[] productsInt = new int[products.size()];

                for ( int i = 0; i < productsInt.length; i++ )
                    productsInt[i] = products.get( i ).ordinal();

                dest.writeIntArray( productsInt );
            }

            // internet must be non-null here, because its ordinal is read directly.
            dest.writeInt( internet.ordinal() );
            dest.writeInt( booleanToInt( isRestrictedToUS ) );
        }
    }

    /**
     * The root of the menu tree. It owns the ordered list of sections that the parser appends to
     * and that index-based lookups such as resetPilotingSection read.
     */
    public static class ARMenuApplication extends ARMenuObject
    {
        public static final Creator<ARMenuApplication> CREATOR = new Creator<ARMenuApplication>()
        {
            @Override
            public ARMenuApplication createFromParcel( Parcel in )
            {
                return new ARMenuApplication( in );
            }

            @Override
            public ARMenuApplication[] newArray( int size )
            {
                return new ARMenuApplication[size];
            }
        };
        private List<ARMenuSection> sections;

        public ARMenuApplication( Parcel in )
        {
            super( in );
            // Sections are read through ARMenuSection.CREATOR, which checks each section's type
            // tag, so mutable sections come back as ARMenuMutableSection.
            sections = in.createTypedArrayList( ARMenuSection.CREATOR );
        }

        public ARMenuApplication( String name, String langid, String title, String iconFileName )
        {
            super( name, langid, title, iconFileName );
            sections = new ArrayList<ARMenuSection>();
        }

        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            super.writeToParcel( dest, flags );
            dest.writeTypedList( sections );
        }

        /**
         * The cast holds for both constructors, which build ArrayLists. Callers receive the live
         * list, and the parser adds and removes sections through it.
         */
        public ArrayList<ARMenuSection> getSections()
        {
            return (ArrayList<ARMenuSection>) sections;
        }

        /**
         * Resets the langid of every page in the section at the piloting index to
         * ATTRIBUTE_DEFAULT_VALUE. The size check skips the reset when there are too few sections.
         */
        public void resetPilotingSection()
        {
            int pilotSectionIndex = APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue();

            if( pilotSectionIndex < sections.size() )
            {
                ARMenuSection pilotingSection = sections.get( pilotSectionIndex );

                for( ARMenuPage page : pilotingSection.pages )
                {
                    page.setLangid( "0" );
                }
            }
        }
    }

    /**
     * A leaf entry. It carries the classes resolved for it, optional extras, and device
     * information set outside the parser.
     */
    public static class ARMenuPage extends ARMenuObject
    {
        public static final Creator<ARMenuPage> CREATOR = new Creator<ARMenuPage>()
        {
            @Override
            public ARMenuPage createFromParcel( Parcel in )
            {
                return new ARMenuPage( in );
            }

            @Override
            public ARMenuPage[] newArray( int size )
            {
                return new ARMenuPage[size];
            }
        };

        private Class<? extends ARFragment> fragmentClass;
        private Class<? extends Activity> activityClass;
        private Class<? extends ARFactory> factoryClass;
        private Bundle extras;

        /**
         * The device flag travels through the Parcel. productId does not, so a page read from a
         * Parcel has -1.
         */
        private boolean isDevice = false;
        private int productId = -1;

        /**
         * Reads three class names in writing order and resolves each again by name, then the
         * extras and the device byte. The extras get the discovery device service class loader so
         * that Parcelable values inside can be unmarshalled.
         */
        public ARMenuPage( Parcel in )
        {
            super( in );
            setFragmentClassFromName( in.readString() );
            setActivityClassFromName( in.readString() );
            setFactoryClassFromName( in.readString() );
            this.extras = in.readBundle();
            this.isDevice = in.readByte() != 0;

            if ( extras != null )
                extras.setClassLoader( ARDiscoveryDeviceService.class.getClassLoader() );
        }

        public ARMenuPage( String name, String langid, String title, String iconFileName )
        {
            super( name, langid, title, iconFileName );
        }

        /**
         * Absent classes are written as "<null>", which the matching set...FromName methods treat
         * as no class.
         */
        @Override
        public void writeToParcel( Parcel dest, int flags )
        {
            super.writeToParcel( dest, flags );

            if( fragmentClass != null ) dest.writeString( fragmentClass.getName() );
            else dest.writeString( "<null>" );

            if( activityClass != null ) dest.writeString( activityClass.getName() );
            else dest.writeString( "<null>" );

            if( factoryClass != null ) dest.writeString( factoryClass.getName() );
            else dest.writeString( "<null>" );

            dest.writeBundle( extras );
            dest.writeByte((byte) (isDevice ? 1 : 0));
        }

        public void setIsDevice( boolean isDevice )
        {
            this.isDevice = isDevice;
        }

        @Override
        public boolean isDevice()
        {
            return isDevice;
        }

        public void setProductId( int productId )
        {
            this.productId = productId;
        }

        public int getProductId()
        {
            return productId;
        }

        /**
         * Clears the class first, so a blank, "<null>", unknown or non-fragment name leaves it
         * null. A missing class is silently ignored.
         */
        public void setFragmentClassFromName( String className )
        {
            setFragmentClass( null );

            if( className != null && className.equalsIgnoreCase( "" ) == false && className.equalsIgnoreCase( "<null>" ) == false )
            {
                try
                {
                    Class<?> cls = Class.forName( className );

                    if( ARFragment.class.isAssignableFrom( cls ) )
                    {
                        Class<? extends ARFragment> fClass = (Class<? extends ARFragment>) cls;

                        setFragmentClass( fClass );
                    }
                }
                catch( ClassNotFoundException e )
                {
                }
            }
        }

        public void setFragmentClass( Class<? extends ARFragment> fClass )
        {
            fragmentClass = fClass;
        }

        public Class<? extends ARFragment> getFragmentClass()
        {
            return fragmentClass;
        }

        /**
         * Clears the class first, then sets it only when the name resolves to an Activity
         * subclass. All other cases leave it null.
         */
        public void setActivityClassFromName( String className )
        {
            setActivityClass( null );

            if( className != null && className.equalsIgnoreCase( "" ) == false && className.equalsIgnoreCase( "<null>" ) == false )
            {
                try
                {
                    Class<?> cls = Class.forName( className );

                    if( Activity.class.isAssignableFrom( cls ) )
                    {
                        Class<? extends Activity> aClass = (Class<? extends Activity>) cls;

                        setActivityClass( aClass );
                    }
                }
                catch( ClassNotFoundException e )
                {
                }
            }
        }

        public void setActivityClass( Class<? extends Activity> aClass )
        {
            activityClass = aClass;
        }

        public Class<? extends Activity> getActivityClass()
        {
            return activityClass;
        }

        /**
         * Clears the class first, then sets it only when the name resolves to an ARFactory type.
         * All other cases leave it null.
         */
        public void setFactoryClassFromName( String className )
        {
            setFactoryClass( null );

            if( className != null && className.equalsIgnoreCase( "" ) == false && className.equalsIgnoreCase( "<null>" ) == false )
            {
                try
                {
                    Class<?> cls = Class.forName( className );

                    if( ARFactory.class.isAssignableFrom( cls ) )
                    {
                        Class<? extends ARFactory> factClass = (Class<? extends ARFactory>) cls;

                        setFactoryClass( factClass );
                    }
                }
                catch( ClassNotFoundException e )
                {
                }
            }
        }

        public void setFactoryClass( Class<? extends ARFactory> factClass )
        {
            factoryClass = factClass;
        }

        public Class<? extends ARFactory> getFactoryClass()
        {
            return factoryClass;
        }

        /**
         * Extras are stored by reference and written with the page to a Parcel.
         */
        public void setExtras( Bundle mExtras )
        {
            extras = mExtras;
        }

        public Bundle getExtras()
        {
            return extras;
        }
    }

    /**
     * Each value's ordinal indexes xml_elements_table. The MAX sentinel sizes that table and has
     * no name of its own.
     */
    public enum eXML_ELEMENTS
    {
        XML_ELEMENT_APPLICATION,
        XML_ELEMENT_SECTION,
        XML_ELEMENT_MUTABLE_SECTION,
        XML_ELEMENT_PAGE,
        XML_ELEMENT_MAX
    }

    /**
     * Each value's ordinal indexes xml_element_params_table, which MAX sizes. Every value before
     * MAX is given a name in initTables.
     */
    public enum eXML_ELEMENT_PARAMS
    {
        XML_ELEMENT_PARAM_NAME,
        XML_ELEMENT_PARAM_TITLE,
        XML_ELEMENT_PARAM_LANGID,
        XML_ELEMENT_PARAM_ICON,
        XML_ELEMENT_PARAM_HIDE_OUTSIDE_US,
        XML_ELEMENT_PARAM_POSITION,
        XML_ELEMENT_PARAM_PRODUCT_IDS,
        XML_ELEMENT_PARAM_SKYCONTROLLER,
        XML_ELEMENT_PARAM_CONNECTEDTOSKYCONTROLLER,
        XML_ELEMENT_PARAM_INAPPPURCHASE,
        XML_ELEMENT_PARAM_INTERNET,
        XML_ELEMENT_PARAM_NEED_ACADEMY_CONNECTED,
        XML_ELEMENT_PARAM_NEED_GOOGLE_PLAY_SERVICES,
        XML_ELEMENT_PARAM_FORMAT,
        XML_ELEMENT_PARAM_MAX
    }

    /**
     * The parser maps values before MAX through xml_element_internet_table. The ordinal also
     * serves as the Parcel encoding of a page's internet mode.
     */
    public enum eXML_ELEMENT_INTERNET
    {
        XML_ELEMENT_INTERNET_ALL,
        XML_ELEMENT_INTERNET_3G4G,
        XML_ELEMENT_INTERNET_WIFI,
        XML_ELEMENT_INTERNET_NOT_REQUIRED,
        XML_ELEMENT_INTERNET_MAX
    }

    /**
     * There is no sentinel here, because pages store null when the attribute is absent or
     * unrecognised.
     */
    public enum eXML_ELEMENT_SKYCONTROLLERMODE
    {
        XML_ELEMENT_SKYCONTROLLER_ONLY,
        XML_ELEMENT_SKYCONTROLLER_NO
    }

    /**
     * The parser assigns only the first two values, and a null field means the attribute was not
     * given.
     */
    public enum eXML_ELEMENT_ACADEMY_CONNECTION
    {
        XML_ELEMENT_NEED_CONNECTION,
        XML_ELEMENT_DONT_NEED_CONNECTION,
        XML_ELEMENT_ACADEMY_CONNECTION_MAX
    }

    /**
     * The parser assigns only the first two values, and null means the attribute was absent or
     * unrecognised.
     */
    public enum eXML_ELEMENT_GOOGLE_PLAY_SERVICES
    {
        XML_ELEMENT_NEED_GOOGLE_PLAY_SERVICES,
        XML_ELEMENT_DONT_NEED_GOOGLE_PLAY_SERVICES,
        XML_ELEMENT_GOOGLE_PLAY_SERVICES_MAX
    }
}
