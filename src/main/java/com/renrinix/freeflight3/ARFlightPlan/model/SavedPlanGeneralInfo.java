/*
 * Holds the general information of a saved plan (title, uuid, product, a date, a modified flag and
 * the JSON format version) and moves it to and from a JSONObject. saveToJsonObject writes the keys
 * that initWithJsonObject reads, and the reader fills in a default for each missing key. clone
 * gives a copy with its own Date, and equals and hashCode cover all six fields. getDateFormatted
 * renders the date for display with the device's locale settings.
 */
package com.renrinix.freeflight3.ARFlightPlan.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.argraphics.ARApplication;
import com.renrinix.freeflight3.flightplan.model.IJsonAble;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlanGeneralInfo implements IJsonAble, Cloneable {

    private static final String PROPERTY_TITLE = "title";
    private static final String PROPERTY_DATE = "date";
    private static final String PROPERTY_PRODUCT_ID = "productId";
    private static final String PROPERTY_PRODUCT = "product";
    private static final String VERSION = "version";
    private static final String UUID = "uuid";
    private static final String DIRTY = "dirty";
    /**
     * The version that saveToJsonObject writes, whatever mVersion holds.
     */
    private static final int CURRENT_JSON_VERSION = 1;

    private int mVersion = CURRENT_JSON_VERSION;
    @Nullable
    private String mTitle;
    @Nullable
    private String mUuid;
    @NonNull
    private ARDISCOVERY_PRODUCT_ENUM mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
    @NonNull
    private Date mDate = new Date();
    private boolean mIsModified;

    @Override
    public void saveToJsonObject(@NonNull JSONObject jsonData) throws JSONException {
        // Writes CURRENT_JSON_VERSION rather than mVersion, so a plan that was read in as version
        // -1 is saved again as version 1.
        jsonData.put(VERSION, CURRENT_JSON_VERSION);
        if (mTitle != null) {
            jsonData.put(PROPERTY_TITLE, mTitle);
        }
        if (mProduct != null) {
            // Both the name and the numeric id are written; initWithJsonObject prefers the id and
            // falls back to the name.
            jsonData.put(PROPERTY_PRODUCT, ARDiscoveryService.getProductName(mProduct));
            jsonData.put(PROPERTY_PRODUCT_ID, ARDiscoveryService.getProductID(mProduct));
        }
        if (mUuid != null) {
            jsonData.put(UUID, mUuid);
        }
        // The date is stored as epoch milliseconds.
        jsonData.put(PROPERTY_DATE, mDate.getTime());
        jsonData.put(DIRTY, mIsModified);
    }

    @Override
    public void initWithJsonObject(@NonNull JSONObject jsonData) throws JSONException {

        mTitle = jsonData.has(PROPERTY_TITLE) ? jsonData.getString(PROPERTY_TITLE) : null;
        // A missing date becomes the current time at the moment of reading.
        mDate = jsonData.has(PROPERTY_DATE) ? new Date(jsonData.getLong(PROPERTY_DATE)) : new Date();

        if (jsonData.has(PROPERTY_PRODUCT_ID)) {
            mProduct = ARDiscoveryService.getProductFromProductID(jsonData.getInt(PROPERTY_PRODUCT_ID));
        } else if (jsonData.has(PROPERTY_PRODUCT)) {
            mProduct = ARDiscoveryService.getProductFromName(jsonData.getString(PROPERTY_PRODUCT));
        } else {
            mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
        }
        mUuid = jsonData.has(UUID) ? jsonData.getString(UUID) : null;
        // -1 marks JSON that was written without a version key.
        mVersion = jsonData.has(VERSION) ? jsonData.getInt(VERSION) : -1;
        // has() is checked first, so an absent key gives false instead of the JSONException that
        // getBoolean would throw.
        mIsModified = jsonData.has(DIRTY) && jsonData.getBoolean(DIRTY);
    }

    /**
     * Leaves mVersion unchanged, and the date becomes the current time.
     */
    public void reset() {
        mTitle = null;
        mUuid = null;
        mProduct = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE;
        mDate = new Date();
        mIsModified = false;
    }

    @Override
    public SavedPlanGeneralInfo clone() {
        try {
            // super.clone already copies every field. The new Date keeps the copy from sharing a
            // mutable Date object with this instance.
            SavedPlanGeneralInfo c = (SavedPlanGeneralInfo) super.clone();
            c.mVersion = mVersion;
            c.mTitle = mTitle;
            c.mDate = new Date(mDate.getTime());
            c.mIsModified = mIsModified;
            c.mUuid = mUuid;
            c.mProduct = mProduct;
            return c;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        // The class implements Cloneable and extends Object, so super.clone does not throw here
        // and this null is not reached.
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SavedPlanGeneralInfo that = (SavedPlanGeneralInfo) o;

        // Dates are compared to the millisecond and the modified flag counts as well, so marking a
        // clone modified makes it unequal to the original.
        if (mVersion != that.mVersion) return false;
        if (mIsModified != that.mIsModified) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mUuid != null ? !mUuid.equals(that.mUuid) : that.mUuid != null) return false;
        if (mProduct != that.mProduct) return false;
        return !(mDate != null ? !mDate.equals(that.mDate) : that.mDate != null);

    }

    @Override
    public int hashCode() {
        int result = mVersion;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mUuid != null ? mUuid.hashCode() : 0);
        result = 31 * result + (mProduct != null ? mProduct.hashCode() : 0);
        result = 31 * result + (mDate != null ? mDate.hashCode() : 0);
        result = 31 * result + (mIsModified ? 1 : 0);
        return result;
    }

    public String getDateFormatted() {
        // Joins the device's medium date format and its time format with a single space.
        return DateFormat.getMediumDateFormat(ARApplication.getAppContext()).format(mDate) + " " + DateFormat.getTimeFormat(ARApplication.getAppContext()).format(mDate);
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    @Nullable
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(@Nullable String title) {
        mTitle = title;
    }

    @Nullable
    public String getUuid() {
        return mUuid;
    }

    public void setUuid(@Nullable String uuid) {
        mUuid = uuid;
    }

    @NonNull
    public ARDISCOVERY_PRODUCT_ENUM getProduct() {
        return mProduct;
    }

    public void setProduct(@NonNull ARDISCOVERY_PRODUCT_ENUM product) {
        mProduct = product;
    }

    /**
     * Returns the stored Date itself, so changing it from outside also changes this object's date,
     * its equality and its hash.
     */
    @NonNull
    public Date getDate() {
        return mDate;
    }

    public void setDate(@NonNull Date date) {
        mDate = date;
    }

    public boolean isModified() {
        return mIsModified;
    }

    public void markModified(boolean isModified) {
        mIsModified = isModified;
    }

}
