/*
 * A public, mutable holder for one string key and its string value.
 */
package com.obratix.android.data;

public final class StringPair {
   public String key;
   public String value;
}
