/*
 * Holds the fixed tables behind the Wi-Fi settings: the channel numbers of each band and the
 * country codes a drone can be set to. ChannelInfo identifies a channel by band and number,
 * WifiNetworkStatus pairs a channel with a scanned network, and WifiCountry pairs a shown name
 * with the code that is sent. The table methods build a fresh list on every call, and the country
 * list is named and sorted in the context's language.
 */
package com.renrinix.freeflight3.utils;

import android.content.Context;
import android.support.annotation.NonNull;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Wi-Fi channels a drone can use (band 0: 2.4 GHz, band 1: 5 GHz) and the countries whose
 * regulations it knows.
 */
public class WifiChannelUtils {

    /**
     * These are the values stored in ChannelInfo.band and read by its toString, which shows any
     * value other than 0 as 5 GHz.
     */
    public static final int BAND_2_4_GHZ = 0;
    public static final int BAND_5_GHZ = 1;

    /**
     * Fourteen 2.4 GHz channels. Which of them a given country allows is not decided here.
     */
    private static final int[] CHANNELS_2_4_GHZ = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
    /**
     * Twenty-four 5 GHz channels in ascending order, so the full table has 14 + 24 = 38 entries.
     */
    private static final int[] CHANNELS_5_GHZ = {36, 40, 44, 48, 52, 56, 60, 64,
            100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 149, 153, 157, 161, 165};

    /** ISO 3166 codes of the countries a drone can be set to. */
    private static final String[] COUNTRY_CODES = {
            "AR", "AT", "AU", "BE", "BG", "BR", "CA", "CH", "CL", "CN", "CY", "CZ", "DE", "DK",
            "EE", "ES", "FI", "FR", "GB", "GR", "HK", "HR", "HU", "ID", "IE", "IL", "IN", "IS",
            "IT", "JP", "KR", "LI", "LT", "LU", "LV", "MT", "MX", "MY", "NL", "NO", "NZ", "PH",
            "PL", "PT", "RO", "RU", "SE", "SG", "SI", "SK", "TH", "TR", "TW", "UA", "US", "ZA"};

    /**
     * One channel of one band; equal channels have the same band and number, and channels sort by
     * band, then number.
     */
    public static class ChannelInfo implements Comparable<ChannelInfo> {
        public int band;
        public int channel;
        /**
         * Both flags start true. They take no part in equals, hashCode or compareTo, so two
         * entries that differ only in these flags are equal.
         */
        public boolean indoorAllowed = true;
        public boolean outdoorAllowed = true;

        public ChannelInfo() {
        }

        public ChannelInfo(int band, int channel) {
            this.band = band;
            this.channel = channel;
        }

        @Override
        public int compareTo(@NonNull ChannelInfo other) {
            int diff = Integer.compare(band, other.band);
            return (diff != 0) ? diff : Integer.compare(channel, other.channel);
        }

        @Override
        public boolean equals(Object o) {
            return (o instanceof ChannelInfo) && (((ChannelInfo) o).band == band) && (((ChannelInfo) o).channel == channel);
        }

        @Override
        public int hashCode() {
            // Uses only band and number, matching equals. For example, band 1, channel 36 hashes
            // to 31 + 36 = 67.
            return 31 * band + channel;
        }

        @Override
        public String toString() {
            return "Ch " + channel + " (" + (band == BAND_2_4_GHZ ? "2.4GHz" : "5GHz") + ")";
        }
    }

    /**
     * A network seen by a scan: its channel, signal strength (dBm) and name.
     */
    public static class WifiNetworkStatus {
        /**
         * Built from band and channel in the constructor, so a scanned network compares and sorts
         * like any ChannelInfo of the same channel.
         */
        public final ChannelInfo channelInfo;
        public final int rssi;
        public final String ssid;

        public WifiNetworkStatus(int band, int channel, int rssi, String ssid) {
            this.channelInfo = new ChannelInfo(band, channel);
            this.rssi = rssi;
            this.ssid = ssid;
        }
    }

    /**
     * A country as shown in the country lists: its name, and the code sent to the drone.
     */
    public static class WifiCountry {
        public final String name;
        public final String code;

        public WifiCountry(String name, String code) {
            this.name = name;
            this.code = code;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Every channel of both bands, 2.4 GHz first, in a new list the caller may change.
     */
    public static List<ChannelInfo> getChannelTable() {
        // Starts from the 2.4 GHz list, so those channels come first and the 5 GHz ones are
        // appended in table order.
        List<ChannelInfo> table = get2GChannelTable();
        for (int channel : CHANNELS_5_GHZ) {
            table.add(new ChannelInfo(BAND_5_GHZ, channel));
        }
        return table;
    }

    /**
     * The channels of the 2.4 GHz band, in a new list the caller may change.
     */
    public static List<ChannelInfo> get2GChannelTable() {
        List<ChannelInfo> table = new ArrayList<>();
        for (int channel : CHANNELS_2_4_GHZ) {
            table.add(new ChannelInfo(BAND_2_4_GHZ, channel));
        }
        return table;
    }

    /**
     * The known countries named in the language of the context, sorted by name, in a new list the
     * caller may change (e.g. to put an automatic entry first).
     */
    @SuppressWarnings("deprecation")
    public static List<WifiCountry> getFullCountryList(Context context) {
        // Falls back to the default locale when there is no context or the configuration has no
        // locale.
        final Locale locale = ((context != null) && (context.getResources().getConfiguration().locale != null))
                ? context.getResources().getConfiguration().locale : Locale.getDefault();
        List<WifiCountry> countries = new ArrayList<>();
        for (String code : COUNTRY_CODES) {
            // A locale with an empty language and only a country code gives that country's name in
            // the chosen language, e.g. "DE" as Germany in English and Allemagne in French.
            countries.add(new WifiCountry(new Locale("", code).getDisplayCountry(locale), code));
        }
        // A collator compares names by the rules of the language rather than by raw character
        // codes, so accented names sort where readers of that language expect them.
        final Collator collator = Collator.getInstance(locale);
        Collections.sort(countries, new Comparator<WifiCountry>() {
            @Override
            public int compare(WifiCountry lhs, WifiCountry rhs) {
                return collator.compare(lhs.name, rhs.name);
            }
        });
        return countries;
    }
}
