/*
 * Rebuilds PayRequest objects from a parcel and makes typed arrays of them, serving as
 * PayRequest.CREATOR.
 */
package com.obratix.android.helper;

import android.os.Parcel;
import android.os.Parcelable;

final class PayRequestCreator implements Parcelable.Creator {
  @Override
  public final Object createFromParcel(Parcel in) {
    return new PayRequest(in);
  }

  @Override
  public final Object[] newArray(int size) {
    return new PayRequest[size];
  }
}
