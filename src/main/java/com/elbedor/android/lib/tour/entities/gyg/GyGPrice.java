/*
 * Gson-filled price entry pairing a GyGValues object with a description; GyGTour.getPriceAmount
 * reads the amount through getValues, which may be null.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;

//immutable
//used for GSON serialization
@SuppressWarnings("UnusedDeclaration") public class GyGPrice {

  @Expose private GyGValues values;
  @Expose private String description;

  private GyGPrice() {
  }

  public GyGValues getValues() {
    return values;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public String toString() {
    return "GyGPrice{" +
           "values=" + values +
           ", description='" + description + '\'' +
           '}';
  }
}
