// Stand-in for the FriDay payment SDK's HfPayRes (a paid order's result): no FriDay here, a parcelable value holder.
package com.hiiir.friday.platform;

import android.os.Parcel;
import android.os.Parcelable;

public class HfPayRes implements Parcelable {
	public static final Creator<HfPayRes> CREATOR = new Creator<HfPayRes>() {
		@Override
		public HfPayRes createFromParcel(Parcel in) {
			return new HfPayRes(in.readString(), in.readString(), in.readInt(), in.readString());
		}

		@Override
		public HfPayRes[] newArray(int size) {
			return new HfPayRes[size];
		}
	};
	private final String sn;
	private final String productId;
	private final int amount;
	private final String custId;

	public HfPayRes(String sn, String productId, int amount, String custId) {
		this.sn = sn;
		this.productId = productId;
		this.amount = amount;
		this.custId = custId;
	}

	public String getSn() {
		return sn;
	}

	public String getProductId() {
		return productId;
	}

	public int getAmount() {
		return amount;
	}

	public String getCustId() {
		return custId;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(sn);
		dest.writeString(productId);
		dest.writeInt(amount);
		dest.writeString(custId);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
