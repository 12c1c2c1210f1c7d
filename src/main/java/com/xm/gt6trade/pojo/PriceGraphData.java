/*
 * Holds one chart point's first, last, minimum and maximum price and its time, and can be passed
 * in an Android Parcel.
 */
package com.xm.gt6trade.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class PriceGraphData implements Parcelable {
	public double firstPrice;
	public double lastPrice;
	public double minPrice;
	public double maxPrice;
	public long time;

	public PriceGraphData() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Fields are written in this order, and the private constructor must read them in the same
		// order or values land in the wrong fields.
		dest.writeDouble(firstPrice);
		dest.writeDouble(lastPrice);
		dest.writeDouble(minPrice);
		dest.writeDouble(maxPrice);
		dest.writeLong(time);
	}

	private PriceGraphData(Parcel in) {
		firstPrice = in.readDouble();
		lastPrice = in.readDouble();
		minPrice = in.readDouble();
		maxPrice = in.readDouble();
		time = in.readLong();
	}

	/**
	 * Android uses CREATOR to rebuild single instances and arrays from a parcel.
	 */
	public static final Parcelable.Creator<PriceGraphData> CREATOR = new Parcelable.Creator<PriceGraphData>() {
		@Override
		public PriceGraphData createFromParcel(Parcel source) {
			return new PriceGraphData(source);
		}

		@Override
		public PriceGraphData[] newArray(int size) {
			return new PriceGraphData[size];
		}
	};
}
