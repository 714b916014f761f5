/*
 * Opens the private SharedPreferences file named DRONE_CHARACTERISTICS_KEY plus the product's enum
 * name and wraps it in a ProductCharacteristics. It takes its context from ARApplication, so that
 * context must exist before create is called.
 */
package com.renrinix.freeflight3.productscharacteristics;

import android.content.Context;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.argraphics.ARApplication;

public class ProductCharacteristicsFactory {

    public static ProductCharacteristics create(ARDISCOVERY_PRODUCT_ENUM product) {
        final Context context = ARApplication.getAppContext();
        ProductCharacteristics toRet;
        // Switching on a null product throws NullPointerException.
        switch (product) {
            case ARDISCOVERY_PRODUCT_EVINRUDE:
            case ARDISCOVERY_PRODUCT_BEBOP_2:
            case ARDISCOVERY_PRODUCT_ARDRONE:
                toRet = new ProductCharacteristics(context.getSharedPreferences(ProductsDefaultCharacteristicsWriter.DRONE_CHARACTERISTICS_KEY + product.toString(), Context.MODE_PRIVATE));
                break;
            // Any other product reads the ARDRONE file and gets ARDRONE's values, for example a
            // downwards speed of 2.5.
            default:
                toRet = new ProductCharacteristics(context.getSharedPreferences(ProductsDefaultCharacteristicsWriter.DRONE_CHARACTERISTICS_KEY + ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE.toString(), Context.MODE_PRIVATE));
                break;
        }
        return toRet;
    }
}
