/*
 * Gson-filled price values: a float amount and an optional GyGSpecial. GyGTour.getPriceAmount
 * returns the amount, which reads as 0 when the key is absent.
 */
package com.elbedor.android.lib.tour.entities.gyg;

import com.google.gson.annotations.Expose;

//immutable
//used for GSON serialization
@SuppressWarnings("UnusedDeclaration") public class GyGValues {

  @Expose private float       amount;
  @Expose private GyGSpecial special;

  private GyGValues() {
  }

  public float getAmount() {
    return amount;
  }

  public GyGSpecial getSpecial() {
    return special;
  }

  @Override
  public String toString() {
    return "GyGValues{" +
           "amount=" + amount +
           ", special=" + special +
           '}';
  }
}
