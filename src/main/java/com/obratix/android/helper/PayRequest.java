/*
 * Holds one payment order's fields and carries them between components as a Parcelable.
 * PayRequestCreator rebuilds instances from the parcel that writeToParcel fills.
 */
package com.obratix.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

public class PayRequest implements Parcelable {

	public int uid;
	public String username;
	public String role;
	public String out_trade_no;
	public String channel_id; // 渠道ID
	public String merchant_id;
	public String version;
	public int money;
	public int game_money;
	public String token;
	public String game_id; // 游戏id
	public String zone_id; // 渠道所在游戏的服务器ID
	/**
	 * Milliseconds since the epoch; startPayment fills it from System.currentTimeMillis.
	 */
	public long timestemp;
	public String item_name;
	public String item_desc;
	public String sign;
	public String extension_info;

	public PayRequest() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, including extension_info before sign.
	 * Adding or moving a field means changing both in step, or every later field is read from the
	 * wrong position.
	 */
	PayRequest(Parcel in) {
		uid = in.readInt();
		username = in.readString();
		role = in.readString();
		out_trade_no = in.readString();
		channel_id = in.readString();
		merchant_id = in.readString();
		version = in.readString();
		money = in.readInt();
		game_money = in.readInt();
		token = in.readString();
		game_id = in.readString();
		zone_id = in.readString();
		timestemp = in.readLong();
		item_name = in.readString();
		item_desc = in.readString();
		extension_info = in.readString();
		sign = in.readString();
	}

	/**
	 * Android finds this static field by the name CREATOR when reading the object back from a
	 * parcel.
	 */
	public static final Parcelable.Creator CREATOR = new PayRequestCreator();

	/**
	 * Strings may be null; writeString and readString carry null through.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(uid);
		dest.writeString(username);
		dest.writeString(role);
		dest.writeString(out_trade_no);
		dest.writeString(channel_id);
		dest.writeString(merchant_id);
		dest.writeString(version);
		dest.writeInt(money);
		dest.writeInt(game_money);
		dest.writeString(token);
		dest.writeString(game_id);
		dest.writeString(zone_id);
		dest.writeLong(timestemp);
		dest.writeString(item_name);
		dest.writeString(item_desc);
		dest.writeString(extension_info);
		dest.writeString(sign);
	}

}
