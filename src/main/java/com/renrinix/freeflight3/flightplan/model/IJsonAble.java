/*
 * Contract for model objects that write their state to a JSONObject and restore it from one.
 */
package com.renrinix.freeflight3.flightplan.model;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public interface IJsonAble
{
    void saveToJsonObject(@NonNull JSONObject rootObj) throws JSONException;
    void initWithJsonObject(@NonNull JSONObject rootObj) throws JSONException;
}
