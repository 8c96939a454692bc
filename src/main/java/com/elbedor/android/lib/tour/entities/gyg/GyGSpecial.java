/*
 * Gson-filled details of a special offer: original price, savings and an apps_only flag, reached
 * through GyGValues.getSpecial. The fields are primitives, so a key missing from the JSON reads as
 * 0 or false rather than null.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//immutable
//used for GSON serialization
@SuppressWarnings("UnusedDeclaration") public class GyGSpecial {

  @Expose @SerializedName("original_price") private float   originalPrice;
  @Expose private                                   float   savings;
  @Expose @SerializedName("apps_only") private      boolean appsOnly;

  private GyGSpecial() {
  }

  public float getOriginalPrice() {
    return originalPrice;
  }

  public float getSavings() {
    return savings;
  }

  public boolean isAppsOnly() {
    return appsOnly;
  }

  @Override
  public String toString() {
    return "GyGSpecial{" +
           "originalPrice=" + originalPrice +
           ", savings=" + savings +
           ", appsOnly=" + appsOnly +
           '}';
  }
}
