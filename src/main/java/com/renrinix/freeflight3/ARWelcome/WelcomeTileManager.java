/*
 * Builds the list of welcome-screen tiles for a discovered product and carries out what a tap on a
 * tile does. getTiles picks one builder per product enum; three of the builders return a shorter
 * shared list from getARDroneSCTiles when DeviceUtils.isSkycontroller() is true. Each Tile is a
 * product, section and page triple whose flags are fixed in its constructor, and onTileClick and
 * shouldTileBeBought branch on those flags. A tile click checks Google Play services first.
 * Piloting clicks then rewrite the minidrone piloting preferences in
 * "MINIDRONE_SHARED_PREFERENCES_KEY" through forceJoypadAndCameraMode, and every path ends by
 * asking the activity's navigation controller to open a page.
 */
package com.renrinix.freeflight3.ARWelcome;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.renrinix.arsdk.arcommands.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_FAMILY_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.controller.devicecontrollers.ARBundle;
import com.renrinix.controller.devicecontrollers.DeviceController;
import com.renrinix.controller.devicecontrollers.JumpingSumoDeviceController;
import com.renrinix.controller.devicecontrollers.MiniDroneDeviceController;
import com.renrinix.freeflight3.R;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTIONS_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARACADEMY_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARMEDIA_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARPILOTING_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.APPLICATION_SECTION_ARUPDATER_PAGES_ENUM;
import com.renrinix.freeflight3.menusmanager.ARMenusManager;
import com.renrinix.freeflight3.menusmanager.MainARActivity;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings;
import com.renrinix.freeflight3.piloting.MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE;
import com.renrinix.freeflight3.utils.AREvoBackgroundUtils;
import com.renrinix.freeflight3.utils.ARFactory;
import com.renrinix.freeflight3.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Besides the activity it keeps no state, and every builder creates a new ArrayList on each call,
 * so a caller may change a returned list without affecting later getTiles results.
 */
public class WelcomeTileManager {

	private static final String TAG = "WelcomeTileManager";

	/**
	 * The one dependency for everything the manager does: device controller, navigation
	 * controller, menus manager, in-app purchase inventory, shared preferences, string resources,
	 * and the Context used for the Play services check and toasts.
	 */
	private final MainARActivity activity;

	public WelcomeTileManager(@NonNull MainARActivity mainActivity) {
		activity = mainActivity;
	}

	/**
	 * Resolves the background from the product model that the connected controller last reported.
	 * It falls back to MODEL_MAX when the controller is not a MiniDroneDeviceController, the
	 * notification dictionary or its model bundle is missing, or the model key is absent.
	 */
	public int getMinidroneBackgroundResId() {
		ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM model = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_MAX;
		MiniDroneDeviceController minidroneDeviceController = null;
		// instanceof is false for null, so a missing controller leaves minidroneDeviceController
		// null without a separate check.
		if (activity.getDeviceController() instanceof MiniDroneDeviceController)
			minidroneDeviceController = (MiniDroneDeviceController) activity.getDeviceController();

		if (minidroneDeviceController != null) {
			ARBundle notification = minidroneDeviceController.getNotificationDictionary();
			Bundle device;

			// The model lives two levels deep: a bundle stored under the notification key, holding
			// an int under the model key. Each level may be missing.
			if (notification != null && notification.containsKey("DeviceControllerCommonStateProductModelNotification")) {
				device = notification.getBundle("DeviceControllerCommonStateProductModelNotification");
				if (device != null) {
					// The default of -1 marks an absent key. Any other stored value v is converted
					// with getFromValue(v) below.
					int _model = device.getInt("DeviceControllerCommonStateProductModelNotificationModelKey", -1);
					if (_model != -1) {
						model = ARCOMMANDS_COMMON_COMMONSTATE_PRODUCTMODEL_MODEL_ENUM.getFromValue(_model);
					}
				}
			}
		}

		// Called with whatever model was resolved, including the MODEL_MAX fallback, so
		// AREvoBackgroundUtils decides the background for the unknown case.
		return AREvoBackgroundUtils.getBackgroundResourceIdFromProduct(model);
	}

	/**
	 * Maps each product enum value to exactly one builder; values without a case, such as
	 * ARDISCOVERY_PRODUCT_MAX, get getDefaultTiles. By Java switch rules, a null product throws
	 * NullPointerException before any case is tried.
	 */
	public List<Tile> getTiles(ARDISCOVERY_PRODUCT_ENUM product) {
		List<Tile> tiles;

		switch (product) {
			case ARDISCOVERY_PRODUCT_BEBOP_2: {
				tiles = getBebop2Tiles();
				break;
			}

			case ARDISCOVERY_PRODUCT_EVINRUDE:
				tiles = getEvinrudeTiles();
				break;

			// ARDISCOVERY_PRODUCT_ARDRONE is served by getBebopTiles, and every tile in that list
			// carries ARDISCOVERY_PRODUCT_ARDRONE.
			case ARDISCOVERY_PRODUCT_ARDRONE:
				tiles = getBebopTiles();
				break;

			case ARDISCOVERY_PRODUCT_JS: {
				tiles = getJumpingSumoTiles();
				break;
			}

			case ARDISCOVERY_PRODUCT_JS_EVO_LIGHT:
				tiles = getJumpingSumoLightTiles();
				break;

			case ARDISCOVERY_PRODUCT_JS_EVO_RACE: {
				tiles = getJumpingSumoRaceTiles();
				break;
			}

			case ARDISCOVERY_PRODUCT_MINIDRONE: {
				tiles = getMiniDroneTiles();
				break;
			}

			case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT:
				tiles = getMiniDroneLightTiles();
				break;

			case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK: {
				tiles = getMiniDroneBrickTiles();
				break;
			}

			case ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL:
				tiles = getMiniDroneHydrofoilTiles();
				break;

			case ARDISCOVERY_PRODUCT_SKYCONTROLLER: {
				tiles = getSkyControllerTiles();
				break;
			}

			default: {
				tiles = getDefaultTiles();
				break;
			}
		}

		return tiles;
	}

	/**
	 * Used when no product matches. Most tiles carry ARDISCOVERY_PRODUCT_MAX. The list holds four
	 * tiles when running on a Skycontroller and five otherwise, and in both cases it starts with
	 * the video demo page.
	 */
	private List<Tile> getDefaultTiles() {
		List<Tile> tiles = new ArrayList<>();
		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
				APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARINFORMATIONSVIDEODEMO.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));

		// This depends on the device the app runs on, not on the product argument. The
		// Skycontroller branch swaps the academy and road-plan tiles for the wifi manager and puts
		// buy before help.
		if (DeviceUtils.isSkycontroller()) {
			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER_PAGE_ARWIFIMANAGER.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARBUYADRONE.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));
		} else {
			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

			// This is the only default tile tagged with a real product. In this class the product
			// field is read only by the piloting branches of onTileClick, and a road-plan tile
			// never reaches them.
			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
					APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM.APPLICATION_SECTION_ARROADPLAN_PAGE_ARROADPLAN.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARROADPLAN));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MAX,
					APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARBUYADRONE.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));
		}

		return tiles;
	}

	/**
	 * Four tiles, matching the initial capacity. None of them is a piloting tile, so a click
	 * always goes through the generic selectPageInSection branch unless Play services block the
	 * academy tile.
	 */
	private List<Tile> getSkyControllerTiles() {
		List<Tile> tiles = new ArrayList<>(4);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
				APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER_PAGE_ARWIFIMANAGER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
				APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER,
				APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));

		return tiles;
	}

	/**
	 * On a Skycontroller the four-tile getARDroneSCTiles list is used. Otherwise it builds five
	 * tiles in display order: piloting, academy, flight plan, media gallery and updater. The
	 * academy and flight-plan tiles need Play services when clicked.
	 */
	private List<Tile> getBebopTiles() {
		List<Tile> tiles;
		if (DeviceUtils.isSkycontroller()) {
			tiles = getARDroneSCTiles(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE);
		} else {
			tiles = new ArrayList<>(5);

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
					APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
					APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
					APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
					APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE,
					APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));
		}

		return tiles;
	}

	/**
	 * Same layout as getBebopTiles, differing only in the product tag. Keep the three copies in
	 * step when the order or set of sections changes.
	 */
	private List<Tile> getBebop2Tiles() {
		List<Tile> tiles;
		if (DeviceUtils.isSkycontroller()) {
			tiles = getARDroneSCTiles(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
		} else {
			tiles = new ArrayList<>(5);

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
					APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
					APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
					APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
					APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
					APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));
		}

		return tiles;
	}

	/**
	 * A third copy of the getBebopTiles layout, tagged ARDISCOVERY_PRODUCT_EVINRUDE.
	 */
	private List<Tile> getEvinrudeTiles() {
		List<Tile> tiles;
		if (DeviceUtils.isSkycontroller()) {
			tiles = getARDroneSCTiles(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE);
		} else {
			tiles = new ArrayList<>(5);

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
					APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
					APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
					APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
					APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

			tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_EVINRUDE,
					APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));
		}

		return tiles;
	}

	/**
	 * Shared Skycontroller list for the given product: piloting, wifi manager, buy and help. Its
	 * piloting tile uses the regular ARPILOTING page, so a click takes the isPilotingTile branch
	 * of onTileClick, and the product passed here decides whether that branch adds the JS-family
	 * extra.
	 */
	@NonNull
	private List<Tile> getARDroneSCTiles(ARDISCOVERY_PRODUCT_ENUM product) {
		List<Tile> tiles;
		tiles = new ArrayList<>(4);

		tiles.add(new Tile(product,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(product,
				APPLICATION_SECTION_ARSKYCONTROLLER_PAGES_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER_PAGE_ARWIFIMANAGER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARSKYCONTROLLER));

		tiles.add(new Tile(product,
				APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARBUYADRONE.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));

		tiles.add(new Tile(product,
				APPLICATION_SECTION_ARINFORMATIONS_PAGES_ENUM.APPLICATION_SECTION_ARINFORMATIONS_PAGE_ARHELP.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARINFORMATIONS));
		return tiles;
	}

	/**
	 * Five tiles with a regular piloting tile and a road-plan tile but no alternative piloting
	 * tile.
	 */
	private List<Tile> getJumpingSumoTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
				APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
				APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM.APPLICATION_SECTION_ARROADPLAN_PAGE_ARROADPLAN.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARROADPLAN));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS,
				APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));

		return tiles;
	}

	/**
	 * The fourth tile pairs the ARPILOTING section with the ARPILOTING_PAGE_MAX value, which makes
	 * the Tile constructor set isAlternativePilotingTile. Which family branch onTileClick then
	 * runs depends on ARDiscoveryService.getProductFamily for this product.
	 */
	private List<Tile> getJumpingSumoLightTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
				APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_LIGHT,
				APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM.APPLICATION_SECTION_ARROADPLAN_PAGE_ARROADPLAN.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARROADPLAN));

		return tiles;
	}

	/**
	 * Same five-tile layout as getJumpingSumoLightTiles, including the alternative piloting tile
	 * in fourth place, tagged with JS_EVO_RACE.
	 */
	private List<Tile> getJumpingSumoRaceTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
				APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_JS_EVO_RACE,
				APPLICATION_SECTION_ARROADPLAN_PAGES_ENUM.APPLICATION_SECTION_ARROADPLAN_PAGE_ARROADPLAN.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARROADPLAN));

		return tiles;
	}

	/**
	 * Four tiles: piloting, academy, media gallery and updater. The capacity of 5 is only a sizing
	 * hint and does not affect the list.
	 */
	private List<Tile> getMiniDroneTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
				APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE,
				APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));
		return tiles;
	}

	/**
	 * Unlike the plain minidrone list, the second tile is the alternative piloting tile instead of
	 * academy, so this list has no tile that needs Play services.
	 */
	private List<Tile> getMiniDroneLightTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_LIGHT,
				APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));

		return tiles;
	}

	/**
	 * Same layout as getMiniDroneLightTiles, tagged MINIDRONE_EVO_BRICK.
	 */
	private List<Tile> getMiniDroneBrickTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_BRICK,
				APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));

		return tiles;
	}

	/**
	 * Same layout as getMiniDroneLightTiles, tagged MINIDRONE_EVO_HYDROFOIL.
	 */
	private List<Tile> getMiniDroneHydrofoilTiles() {
		List<Tile> tiles;
		tiles = new ArrayList<>(5);

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL,
				APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL,
				APPLICATION_SECTION_ARMEDIA_PAGES_ENUM.APPLICATION_SECTION_ARMEDIA_PAGE_ARMEDIAGALLERY.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARMEDIA));

		tiles.add(new Tile(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE_EVO_HYDROFOIL,
				APPLICATION_SECTION_ARUPDATER_PAGES_ENUM.APPLICATION_SECTION_ARUPDATER_PAGE_ARUPDATER.getValue(),
				APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARUPDATER));

		return tiles;
	}

	/**
	 * The checks run in a fixed order. Play services errors are handled first, and only for tiles
	 * that need the services. Then the alternative piloting flag is tested, then the plain
	 * piloting flag, then any other page. Every branch except the two error branches ends with a
	 * navigation request.
	 */
	public void onTileClick(@NonNull WelcomeTileManager.Tile tile) {
		// Availability is queried on every click, even for tiles that do not need it. Codes other
		// than the four handled below, including SUCCESS, fall through to normal navigation.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		boolean needPlayServices = WelcomeTileManager.checkTileNeedsGooglePlayServices(tile);
		if (needPlayServices && (code == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| code == ConnectionResult.SERVICE_DISABLED)) {
			// Update-required and disabled are the codes this branch treats as fixable by the
			// user. The request code is handed to the Play services error dialog, which uses it
			// when it starts the resolution activity.
			final int ERROR_DIALOG_REQUEST_CODE = 1;
			Dialog errDialog = GooglePlayServicesUtil.getErrorDialog(code, activity, ERROR_DIALOG_REQUEST_CODE);
			errDialog.show();
		} else if (needPlayServices && (code == ConnectionResult.SERVICE_MISSING
				|| code == ConnectionResult.SERVICE_INVALID)) {
			// Missing or invalid services get only a long toast, and the page is not opened.
			Toast.makeText(activity, activity.getString(R.string.UT020000), Toast.LENGTH_LONG).show();
		} else if (tile.isAlternativePilotingTile) {

			// The piloting page receives this key as true. Plain piloting tiles of the JS family
			// send false, and other plain piloting tiles send no key at all.
			Bundle extra = new Bundle();
			extra.putBoolean("MNC_ALTERNATIVE_PILOTING_TILE_KEY", true);

			ARDISCOVERY_PRODUCT_FAMILY_ENUM productFamily = ARDiscoveryService.getProductFamily(tile.product);
			// Per-family setup runs before navigating. JS turns off video autorecord on a
			// connected JumpingSumoDeviceController and then restores the saved piloting
			// preferences. Minidrone forces joypad with camera preview. Every other family
			// restores the saved preferences.
			switch (productFamily) {
				case ARDISCOVERY_PRODUCT_FAMILY_JS: {
					DeviceController deviceController = activity.getDeviceController();
					if (deviceController != null && deviceController instanceof JumpingSumoDeviceController) {
						JumpingSumoDeviceController jsDeviceController = (JumpingSumoDeviceController) deviceController;
						jsDeviceController.userRequestedSettingsVideoAutorecord(false);
					}
					forceJoypadAndCameraMode(false);
					break;
				}

				case ARDISCOVERY_PRODUCT_FAMILY_MINIDRONE:
					forceJoypadAndCameraMode(true);
					break;

				default:
					forceJoypadAndCameraMode(false);
					break;
			}

			// Navigates to the regular ARPILOTING page, not the MAX page the tile was built with,
			// so the alternative mode reaches that page only through the extra.
			activity.getMainNavigationController().selectPageInSection(
					APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue(),
					extra);
		} else if (tile.isPilotingTile) {

			// The Bundle is always passed, though it stays empty for families other than JS.
			Bundle extra = new Bundle();
			if (ARDiscoveryService.getProductFamily(tile.product) == ARDISCOVERY_PRODUCT_FAMILY_ENUM.ARDISCOVERY_PRODUCT_FAMILY_JS) {
				extra.putBoolean("MNC_ALTERNATIVE_PILOTING_TILE_KEY", false);
			}

			activity.getMainNavigationController().selectPageInSection(
					APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue(),
					APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING.getValue(),
					extra);
			// Preferences are restored here after the navigation request, while the alternative
			// branch changes them before navigating.
			forceJoypadAndCameraMode(false);
		} else {
			// Uses the overload without extras. A false return means the navigation controller
			// could not open the section and page pair, and that is only logged.
			boolean selected = activity.getMainNavigationController().selectPageInSection(tile.page, tile.section.getValue());
			if (!selected) {
				Log.e(TAG, "Can't open element");
			}
		}
	}

	/**
	 * Uses two pairs of keys in the same preferences file: current values (TYPE_KEY,
	 * CAMERA_PREVIEW_KEY) and saved user values (PREVIOUS_TYPE_KEY, PREVIOUS_CAMERA_PREVIEW_KEY).
	 * Example: the current type is NORMAL, preview is false, and the saved type reads MAX.
	 * force=true saves NORMAL and false, then sets JOYPAD with preview on. A later force=false
	 * restores NORMAL and preview false.
	 */
	private void forceJoypadAndCameraMode(boolean force) {
		final SharedPreferences preferences = activity.getSharedPreferences("MINIDRONE_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE);
		// Only an alias of force; the branch below tests this name.
		final boolean isMiniDrone = force;

		// An absent saved type reads as MINIDRONE_PILOTING_DEFAULT_TYPE. Types are stored as enum
		// ordinals, so reordering the enum changes the meaning of stored values, and an ordinal
		// outside the enum makes values()[type] throw ArrayIndexOutOfBoundsException.
		int type = preferences.getInt("MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY", MinidronePilotingSettings.MINIDRONE_PILOTING_DEFAULT_TYPE.ordinal());
		eMINIDRONE_PILOTING_CONTROLLER_TYPE pilotingTypeUserSet = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.values()[type];

		// An absent current type reads as MAX, which is the value the forced branch would then
		// copy into the saved slot.
		type = preferences.getInt("MINIDRONE_PILOTING_TYPE_KEY", MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX.ordinal());
		eMINIDRONE_PILOTING_CONTROLLER_TYPE currentPilotingType = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.values()[type];


		// Both previews default to false, so restoring with no saved preview turns the preview
		// off.
		boolean videoEnabled = preferences.getBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", false);
		boolean videoEnabledUserSet = preferences.getBoolean("MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY", false);

		SharedPreferences.Editor editor = preferences.edit();
		if (isMiniDrone) {
			// The saved slot is filled only while it reads MAX, so a second forced call in a row
			// keeps the type saved by the first instead of saving JOYPAD.
			if (pilotingTypeUserSet == eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX) {
				editor.putInt("MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY", currentPilotingType.ordinal());
			}

			// The preview choice is copied aside unless the current values are already the forced
			// joypad-with-preview state and a choice is stored.
			if (!preferences.contains("MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY")
					|| currentPilotingType != eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD
					|| !videoEnabled) {
				editor.putBoolean("MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY", videoEnabled);
			}

			// These are the forced values written on every minidrone call, whatever was saved
			// above.
			editor.putInt("MINIDRONE_PILOTING_TYPE_KEY", eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_JOYPAD.ordinal());
			editor.putBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", true);
		} else {
			// A saved type of MAX means nothing to restore, and the current type is left as is.
			if (pilotingTypeUserSet != eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX) {
				editor.putInt("MINIDRONE_PILOTING_TYPE_KEY", pilotingTypeUserSet.ordinal());
			}

			// Written unconditionally, so the current preview always ends up equal to the saved
			// choice, or false if none is stored.
			editor.putBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", videoEnabledUserSet);
		}

		// commit() writes synchronously before returning, so the values are stored before
		// onTileClick goes on to navigate; its boolean result is not checked.
		editor.commit();

		// The values are read back only for the log line below. Here an absent saved type reads as
		// NORMAL, a different default from the one used above.
		type = preferences.getInt("MINIDRONE_PILOTING_PREVIOUS_TYPE_KEY", MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_NORMAL.ordinal());
		pilotingTypeUserSet = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.values()[type];

		type = preferences.getInt("MINIDRONE_PILOTING_TYPE_KEY", MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.MINIDRONE_PILOTING_CONTROLLER_TYPE_MAX.ordinal());
		currentPilotingType = MinidronePilotingSettings.eMINIDRONE_PILOTING_CONTROLLER_TYPE.values()[type];

		videoEnabled = preferences.getBoolean("MINIDRONE_PILOTING_CAMERA_PREVIEW_KEY", false);
		videoEnabledUserSet = preferences.getBoolean("MINIDRONE_PILOTING_PREVIOUS_CAMERA_PREVIEW_KEY", false);

		Log.v(TAG, "forceJoypadAndCameraMode=" + force
				+ ", after forceJoypadAndCameraMode=" + isMiniDrone
				+ ", pilotingTypeUserSet=" + pilotingTypeUserSet
				+ ", currentPilotingType=" + currentPilotingType
				+ ", videoEnabled=" + videoEnabled
				+ ", videoEnabledUserSet=" + videoEnabledUserSet);
	}

	/**
	 * Decided from the section alone, whatever the page: every academy or flight-plan tile needs
	 * Play services, and all others do not.
	 */
	private static boolean checkTileNeedsGooglePlayServices(@NonNull Tile tile) {
		boolean needPlayServices = false;
		switch (tile.section) {
			case APPLICATION_SECTION_ARACADEMY:
			case APPLICATION_SECTION_ARFLIGHTPLAN:
				needPlayServices = true;
				break;

			default:
				break;
		}
		return needPlayServices;
	}

	/**
	 * Returns true only when the tile's page exists in the menus manager, is marked in-app
	 * purchase, has a factory class, and a new instance of that factory says shouldLock for the
	 * current inventory. Alternative piloting tiles are never reported as locked.
	 */
	public boolean shouldTileBeBought(@NonNull Tile tile) {
		ARMenusManager.ARMenuSection currentSection =
				activity.getMenusManager().getaRMenuApplication().getSections().get(tile.section.getValue());
		boolean res = false;
		if (currentSection != null && !tile.isAlternativePilotingTile) {
			ARMenusManager.ARMenuPage currentPage = currentSection.getPages().get(tile.page);

			if (currentPage != null && currentPage.isInAppPurchase() && currentPage.getFactoryClass() != null) {
				Class<? extends ARFactory> factoryClass = currentPage.getFactoryClass();
				try {
					// A new factory is created by reflection on each call, which needs an
					// accessible no-argument constructor. Any exception from creating it or from
					// shouldLock leaves res false, so the tile shows as not locked.
					ARFactory factory = factoryClass.newInstance();
					res = factory.shouldLock(activity.getInAppPurchaseInventory());
				} catch (Exception ignored) {

				}
			}
		}

		return res;
	}

	/**
	 * Immutable description of one tile. The flags are computed once from section and page, and
	 * onTileClick and shouldTileBeBought read the package-private fields directly.
	 */
	public static class Tile {
		final ARDISCOVERY_PRODUCT_ENUM product;
		final APPLICATION_SECTIONS_ENUM section;
		final int page;
		final boolean isPilotingTile;
		final boolean isAlternativePilotingTile;
		final boolean isAcademy;
		final boolean isFlightPlan;

		public Tile(ARDISCOVERY_PRODUCT_ENUM product, int page, APPLICATION_SECTIONS_ENUM section) {
			this.section = section;
			this.page = page;
			this.product = product;
			// Section ARPILOTING with the ARPILOTING_PAGE_MAX value marks the alternative piloting
			// tile. onTileClick tests this flag before isPilotingTile, so it would take priority
			// if both were ever true.
			isAlternativePilotingTile = section == APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING &&
					page == APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_MAX.getValue();
			isPilotingTile = section == APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARPILOTING &&
					page == APPLICATION_SECTION_ARPILOTING_PAGES_ENUM.APPLICATION_SECTION_ARPILOTING_PAGE_ARPILOTING.getValue();
			// Exact section and page matches. The Play services check in
			// checkTileNeedsGooglePlayServices uses only the section, not these flags.
			isAcademy = section == APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARACADEMY &&
					page == APPLICATION_SECTION_ARACADEMY_PAGES_ENUM.APPLICATION_SECTION_ARACADEMY_PAGE_ARACADEMY.getValue();
			isFlightPlan = section == APPLICATION_SECTIONS_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN &&
					page == APPLICATION_SECTION_ARFLIGHTPLAN_PAGES_ENUM.APPLICATION_SECTION_ARFLIGHTPLAN_PAGE_ARFLIGHTPLAN.getValue();
		}
	}
}
