package com.obratix.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Uses PayRequest's package-private constructor, since the Parcel one is private.
 */
final class PayRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return new PayRequest(in, (byte) 0);
  }

  @Override
  public final Object[] newArray(int size) {
    return new PayRequest[size];
  }
}
