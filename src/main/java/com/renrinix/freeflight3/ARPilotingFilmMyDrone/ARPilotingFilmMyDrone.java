/*
 * Piloting entry that forces joypad mode and is listed only when the connected product, after
 * default mapping, is the minidrone and the base class also allows it. It reports a fixed language
 * id.
 */
package com.renrinix.freeflight3.ARPilotingFilmMyDrone;

import android.os.Bundle;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.freeflight3.ARPiloting.ARPiloting;
import com.renrinix.freeflight3.utils.ARProductUtils;
import com.renrinix.freeflight3.utils.MultiFragmentController;

public class ARPilotingFilmMyDrone extends ARPiloting {
	private static final String TAG = ARPilotingFilmMyDrone.class.getSimpleName();
	@Override
	public MultiFragmentController instantiateMultiLayerFragment(Bundle args) {
		// The flag goes into args before the base class builds the controller from the same
		// bundle.
		args.putBoolean("FORCE_JOYPAD_MODE_KEY", true);
		return super.instantiateMultiLayerFragment(args);
	}

	@Override
	public boolean shouldVisible(Bundle args) {
		// Without a discovery service under this key (no device connected) the entry is hidden.
		ARDiscoveryDeviceService service = (ARDiscoveryDeviceService) args.get("com.renrinix.freeflight3.menumanager.MainNavigationController.deviceServiceKey");
		if (service == null) return false;
		ARDISCOVERY_PRODUCT_ENUM product = ARDiscoveryService.getProductFromProductID(service.getProductID());
		
		// The test below compares the product returned by getDefaultProduct, not the one decoded
		// from the raw ID.
		product = ARProductUtils.getDefaultProduct(product);
		// Because of short-circuit evaluation, the base visibility check runs only for a
		// minidrone.
		return product == ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE && super.shouldVisible(args);
	}
	
	@Override
	public String LangId(Bundle args)
	{
		return "PI000003";
	}
}
