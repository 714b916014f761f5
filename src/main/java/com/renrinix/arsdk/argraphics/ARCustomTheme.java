/*
 * Keeps an immutable pair of int colors, a main color and a text color, and carries them through
 * an Android Parcel. writeToParcel writes mainColor then textColor, and the Parcel constructor
 * reads them back in that same order.
 */
package com.renrinix.arsdk.argraphics;

import android.os.Parcel;
import android.os.Parcelable;

public class ARCustomTheme implements Parcelable {

    private final int mainColor;
    private final int textColor;

    public ARCustomTheme(Parcel in) {
        // Reads must follow the write order in writeToParcel, or the two colors come back swapped.
        mainColor = in.readInt();
        textColor = in.readInt();
    }

    public ARCustomTheme(int mainColor, int textColor) {
        this.mainColor = mainColor;
        this.textColor = textColor;
    }

    public int getMainColor() {
        return mainColor;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mainColor);
        dest.writeInt(textColor);
    }


    public static final Parcelable.Creator<ARCustomTheme> CREATOR = new Parcelable.Creator<ARCustomTheme>() {
        public ARCustomTheme createFromParcel(Parcel in) {
            return new ARCustomTheme(in);
        }

        public ARCustomTheme[] newArray(int size) {
            return new ARCustomTheme[size];
        }
    };

    public static String colorIntToHexString(int color) {
        // The int is printed as eight uppercase hex digits, so -1 gives "0xFFFFFFFF".
        return String.format("0x%08X", color);
    }

    @Override
    public String toString() {
        return colorIntToHexString(mainColor) + ", " + colorIntToHexString(textColor);
    }
}
