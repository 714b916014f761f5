/*
 * Carries a list of timeline actions and a temporal flag across Parcels, with CREATOR rebuilding
 * instances through the Parcel constructor. The fields are read in the same order writeToParcel
 * writes them: list, then flag.
 */
package com.renrinix.freeflight3.arplan.timeline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class ARTimelineCollectionData implements Parcelable
{
	private ArrayList<ARTimelineAction> datas;
	private boolean isTemporal;

	public ARTimelineCollectionData() {
		this.datas = new ArrayList<ARTimelineAction>();
	}
	
	public ARTimelineCollectionData(Parcel source)
	{
		this.datas = source.readArrayList(ARTimelineAction.class.getClassLoader());
		// The flag is stored as one byte, 1 for true and 0 for false, so only the byte 1 reads
		// back as true.
		this.isTemporal = source.readByte() == 1;
	}
	
	public boolean isTemporal() {
		return isTemporal;
	}
	
	public void setTemporal(boolean isTemporal) {
		this.isTemporal = isTemporal;
	}

	public ArrayList<ARTimelineAction> getDatas()
	{
		return datas;
	}

	public void setDatas(ArrayList<ARTimelineAction> datas)
	{
		this.datas = datas;
	}
	
	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeList(this.datas);
		dest.writeByte((byte)(this.isTemporal ? 1 : 0));
	}
	
	/**
	 * Android looks up this static field by name to recreate instances from a Parcel.
	 */
	public static final Parcelable.Creator<ARTimelineCollectionData> CREATOR = new Parcelable.Creator<ARTimelineCollectionData>()
	{
		@Override
		public ARTimelineCollectionData createFromParcel(Parcel source)
		{
			return new ARTimelineCollectionData(source);
		}

		@Override
		public ARTimelineCollectionData[] newArray(int size)
		{
			return new ARTimelineCollectionData[size];
		}
	};
}
