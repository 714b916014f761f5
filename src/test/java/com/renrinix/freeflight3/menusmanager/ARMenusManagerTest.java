/*
 * Parses the application menu resource through ARMenusManager and checks the sections and pages it
 * builds against the section and page enums. It then checks the attributes of chosen pages, and
 * the dialog shown when the XML cannot be read as a menu. enumPages finds each section's page enum
 * by reflection, so a section with no matching enum class fails with ClassNotFoundException. The
 * last test feeds a hand-written XML string through a proxy, so the manager reads it as if it were
 * a resource parser.
 */
package com.renrinix.freeflight3.menusmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Xml;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight3.ARHelp.ARHelp;
import com.renrinix.freeflight3.arutils.R;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuMutableSection;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuPage;
import com.renrinix.freeflight3.menusmanager.ARMenusManager.ARMenuSection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ARMenusManagerTest
{
    /**
     * Builds a manager on the R.xml.application resource with the application context, and returns
     * the sections of the menu it parsed.
     */
    private static List<ARMenuSection> parseAppMenu() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        return new ARMenusManager(context.getResources().getXml(R.xml.application), context).getaRMenuApplication().getSections();
    }

    /** The APPLICATION_SECTION_<NAME>_PAGES_ENUM constants with a real page value, by value. */
    private static String[] enumPages(String section) throws Exception
    {
        // For section "ARWELCOME" this loads APPLICATION_SECTION_ARWELCOME_PAGES_ENUM from
        // ARMenusManager's own package.
        Object[] constants = Class.forName(ARMenusManager.class.getPackage().getName() + ".APPLICATION_SECTION_" + section + "_PAGES_ENUM").getEnumConstants();
        // Two slots fewer than the constants, because the loop skips the constant with a negative
        // value and the one ending in _MAX. Every other value must lie in 0..length-1 or the store
        // below goes out of bounds.
        String[] pages = new String[constants.length - 2];
        for (Object constant : constants)
        {
            int value = (Integer) constant.getClass().getMethod("getValue").invoke(constant);
            String name = ((Enum<?>) constant).name();
            if (value >= 0 && !name.endsWith("_MAX"))
            {
                // Keeps the text after the first "_PAGE_":
                // APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP gives "ARHELP".
                pages[value] = name.substring(name.indexOf("_PAGE_") + "_PAGE_".length());
            }
        }
        return pages;
    }

    @Test
    public void menuHoldsEverySectionAndPageOfTheEnumsAtTheirIndex() throws Exception
    {
        List<ARMenuSection> sections = parseAppMenu();
        // The section count must equal the value of APPLICATION_SECTION_MAX, so each index below
        // it maps to exactly one section.
        assertEquals(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_MAX.getValue(), sections.size());
        for (APPLICATION_SECTIONS_ENUM sectionEnum : APPLICATION_SECTIONS_ENUM.values())
        {
            int index = sectionEnum.getValue();
            // Negative and MAX constants are bounds, not sections, and have no entry in the list.
            if (index < 0 || sectionEnum == APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_MAX)
            {
                continue;
            }
            ARMenuSection section = sections.get(index);
            String name = sectionEnum.name().substring("APPLICATION_SECTION_".length());
            // Names are compared in upper case, since the enum names are upper case and the XML
            // names need not be.
            assertEquals(name, section.getName().toUpperCase());
            String[] pages = enumPages(name);
            for (int page = 0; page < pages.length; page++)
            {
                // Only the enum's pages are checked, each at its own index. Pages after the last
                // enum value are not looked at.
                assertEquals(name + " page " + page, pages[page], section.getPages().get(page).getName().toUpperCase());
            }
        }
        // The device and media sections must be parsed as ARMenuMutableSection.
        assertTrue(sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARDEVICES.getValue()) instanceof ARMenuMutableSection);
        assertTrue(sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA.getValue()) instanceof ARMenuMutableSection);
    }

    @Test
    public void pagesResolveToTheirClassesAndAttributes() throws Exception
    {
        List<ARMenuSection> sections = parseAppMenu();
        ARMenuPage welcome = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARWELCOME.getValue()).getPages().get(0);
        assertTrue(welcome.isPresent());
        assertEquals("com.renrinix.freeflight3.ARWelcome.ARWelcome", welcome.getFragmentClass().getName());
        assertEquals("Home", welcome.getTitle());

        ARMenuPage piloting = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue()).getPages().get(0);
        // The piloting page is built through a factory class, so it has no fragment class of its
        // own.
        assertEquals("com.renrinix.freeflight3.ARPiloting.ARPiloting", piloting.getFactoryClass().getName());
        assertNull(piloting.getFragmentClass());
        // No langid: the factory names it once a device is known.
        assertEquals("0", piloting.getLangid());

        List<ARMenuPage> informations = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS.getValue()).getPages();
        assertEquals(ARHelp.class, informations.get(APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP.getValue()).getFragmentClass());
        ARMenuPage stayTuned = informations.get(APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARSTAYTUNED.getValue());
        // The stay-tuned page is absent and has no factory.
        assertFalse(stayTuned.isPresent());
        assertNull(stayTuned.getFactoryClass());

        ARMenuPage flightPlan = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN.getValue()).getPages().get(0);
        assertEquals(Arrays.asList(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE), flightPlan.getProducts());
        assertTrue(flightPlan.isInAppPurchase());

        // The device template lists no product, so it is never shown itself.
        ARMenuPage template = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARDEVICES.getValue()).getPages().get(0);
        // A template with no products yields an empty list, not null.
        assertNotNull(template.getProducts());
        assertTrue(template.getProducts().isEmpty());
        // The format keeps its %04x placeholder unexpanded in the parsed page.
        assertEquals("ARWelcome_%04x", template.getFormat());

        ARMenuPage profile = sections.get(APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY.getValue()).getPages().get(1);
        assertEquals(ARMenusManager.eXML_ELEMENT_ACADEMY_CONNECTION.XML_ELEMENT_NEED_CONNECTION, profile.getNeedAcademyConnected());
        // A page that needs the internet starts inactive.
        assertFalse(profile.isActive());
    }

    @Test
    public void parseErrorDialogShowsOnTheActivityAndItsButtonFinishesIt() throws Exception
    {
        XmlPullParser pull = Xml.newPullParser();
        // The section nested inside another section is what makes this XML fail to parse as a
        // menu.
        pull.setInput(new StringReader("<application name=\"a\"><section name=\"s\"><section name=\"t\"></section></section></application>"));
        // Each XmlResourceParser call is forwarded by name and parameter types to the
        // XmlPullParser method with the same signature. This works only for methods that
        // XmlPullParser declares.
        XmlResourceParser xml = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {XmlResourceParser.class},
                (proxy, method, args) -> XmlPullParser.class.getMethod(method.getName(), method.getParameterTypes()).invoke(pull, args));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new ARMenusManager(xml, activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button's click, once the main looper runs, finishes the activity the dialog
        // was shown on.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }
}
