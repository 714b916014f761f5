/*
 * Holds a dotted version as an int array and orders versions part by part, treating a missing part
 * as 0. parse turns drone-reported text into an instance. compareTo, equals and hashCode all keep
 * the rule that trailing zero parts do not matter, and toString writes back only the parts stored.
 */
package com.renrinix.freeflight3.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;

/**
 * A dotted version such as 3.2 or 2.1.50. Versions compare part by part, a missing part counting
 * as 0, so 3.2 equals 3.2.0 and is older than 3.2.1 and than 3.10.
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(int... parts) {
        // The array is cloned so later changes to the caller's array cannot change this version. A
        // null array gives a version with no parts, which compares equal to 0.
        this.parts = (parts != null) ? parts.clone() : new int[0];
    }

    /**
     * Reads "3.2.1" and also "3.2.1-RC2" or "v3.2.1" (only the digits that lead each part count).
     *
     * @return the version, or null when the text holds no number or a part has no leading digit
     */
    @Nullable
    public static Version parse(@Nullable String text) {
        if (text == null) {
            return null;
        }
        String trimmed = text.trim();
        int start = 0;
        // Skips any leading non-digits, so "v3.2.1" is read as "3.2.1".
        while ((start < trimmed.length()) && !Character.isDigit(trimmed.charAt(start))) {
            start++;
        }
        // Java's split drops trailing empty fields, so "3.2." gives two fields. Empty text still
        // gives one empty field, which has no leading digit and so returns null.
        String[] fields = trimmed.substring(start).split("\\.");
        int[] parts = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int end = 0;
            while ((end < fields[i].length()) && Character.isDigit(fields[i].charAt(end))) {
                end++;
            }
            if (end == 0) {
                return null;
            }
            try {
                // A part with too many digits for an int, such as an eleven-digit one, throws and
                // gives null.
                parts[i] = Integer.parseInt(fields[i].substring(0, end));
            } catch (NumberFormatException e) {
                return null;
            }
            // For "3.2.1-RC2" the third field ends in "-RC2", so the array is cut to three parts
            // and any later fields are ignored.
            if (end < fields[i].length()) {
                // a suffix such as "-RC2" ends the version
                parts = Arrays.copyOf(parts, i + 1);
                break;
            }
        }
        return new Version(parts);
    }

    public int getPart(int index) {
        return (index < parts.length) ? parts[index] : 0;
    }

    @Override
    public int compareTo(@NonNull Version other) {
        // Runs over the longer length, with getPart filling the shorter version with 0. For
        // example, 3.2 against 3.2.1 compares 0 with 1 at index 2, so 3.2 is older.
        int count = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < count; i++) {
            int diff = Integer.compare(getPart(i), other.getPart(i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Version) && (compareTo((Version) o) == 0);
    }

    @Override
    public int hashCode() {
        int length = parts.length;
        // Trailing zeros are dropped before hashing, so 3.2 and 3.2.0, which are equal, share a
        // hash code.
        while ((length > 0) && (parts[length - 1] == 0)) {
            length--;
        }
        return Arrays.hashCode(Arrays.copyOf(parts, length));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int part : parts) {
            // No dot goes before the first part. Every int appends at least one digit, so the
            // length check is true for every later part.
            sb.append(sb.length() == 0 ? "" : ".").append(part);
        }
        return sb.toString();
    }
}
