/*
 * Defines the abstract discount model for in-app products and its JSON storage. A lazily built
 * Gson reads arrays of discounts and picks each subclass from the numeric discountType key; a
 * missing or unrecognised value gives UnknownDiscount. When writing, that key is taken from
 * getDiscountType. Enums are stored as ordinals, dates as Unix seconds, and only @Expose fields
 * and method results are written. A wrapping adapter keeps each object's parsed JSON, so keys the
 * class does not know survive a read/write cycle. Validity combines a price check against the
 * product's regular SKU with each subclass's own time rule.
 */
package com.elbedor.android.lib.common.iap.discounts;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Expose;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.common.helpers.json.NoDefaultConstructorWarningTypeAdapterFactory;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;

import io.gsonfire.DateSerializationPolicy;
import io.gsonfire.GsonFireBuilder;
import io.gsonfire.TypeSelector;
import io.gsonfire.annotations.ExposeMethodResult;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.Locale;
import java.util.Map;

public abstract class Discount implements Comparable<Discount> {


    /**
     * Built once by getGson and reused afterwards; all reading and writing of discounts goes
     * through this instance.
     */
    private static Gson gson;

    private static Gson getGson() {
        if (gson == null) {
            gson = new GsonFireBuilder()
                    .dateSerializationPolicy(DateSerializationPolicy.unixTimeSeconds)
                    .registerTypeSelector(Discount.class, new TypeSelector<Discount>() {
                        @Override
                        public Class<? extends Discount> getClassForElement(JsonElement readElement) {
                            // Gson's getAsJsonObject throws if an array element is not a JSON
                            // object.
                            JsonObject asJsonObject = readElement.getAsJsonObject();
                            if (asJsonObject.has("discountType")) {
                                JsonElement discountTypeElement = asJsonObject.get("discountType");
                                // The type is stored as the enum ordinal, so 1 selects
                                // PROMOTIONAL_DISCOUNT; an out-of-range number gives null and
                                // falls through to UnknownDiscount.
                                DiscountType discountType = DiscountType.fromOrdinal(discountTypeElement.getAsInt());
                                if (discountType != null) {
                                    switch (discountType) {
                                        case NEW_INSTALLATION_INTRO_DISCOUNT:
                                            return NewInstallationIntroDiscount.class;
                                        case PROMOTIONAL_DISCOUNT:
                                            return PromotionalDiscount.class;
                                        case SINGLE_SHOT_DISCOUNT:
                                            return SingleShotDiscount.class;
                                        default:
                                            // Adding a DiscountType constant without a case here
                                            // makes reading that type throw.
                                            throw new IllegalStateException("Enum Value not covered in switch");
                                    }
                                }
                            }

                            // Reached when the discountType key is missing or its ordinal is
                            // outside the enum.
                            return UnknownDiscount.class;
                        }
                    })
                    .enableExposeMethodResult()
                    .createGsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(new TypeToken<DiscountType>(){}.getType(), new DiscountType.TypeAdapter())
                    .registerTypeAdapter(new TypeToken<StorageType>(){}.getType(), new StorageType.TypeAdapter())
                    .registerTypeAdapterFactory(new NoDefaultConstructorWarningTypeAdapterFactory())
                    .registerTypeAdapterFactory(new DiscountTypeAdapterFactory())
                    .create();
        }

        return gson;
    }

    /**
     * Returns null, not an empty collection, when the text is malformed; Gson also gives null for
     * a null or empty string.
     */
    public static Collection<Discount> fromJsonArray(String jsonArray) {
        try {
            Type discountListType = new TypeToken<ArrayList<Discount>>() {
            }.getType();
            // Each element passes through DiscountTypeAdapterFactory, so every discount read here
            // remembers its source JSON.
            Collection<Discount> discountConfigurationList = getGson().fromJson(jsonArray, discountListType);
            return discountConfigurationList;
        } catch (JsonParseException jpe) {
            Logger.e("Discount.fromJsonArray", "Could not read Discount Array", jpe);
            return null;
        }
    }

    /**
     * Each written object carries its exposed fields, the discountType key and any keys kept from
     * its originalJson.
     */
    public static String toJsonArray(Collection<Discount> discounts) {
        return getGson().toJson(discounts);
    }

    public enum StorageType {
        LOCAL_PREFERENCES, SHARED_PROPERTIES;

        /**
         * Returns null for an out-of-range ordinal instead of throwing; a null storageType then
         * makes isSane false.
         */
        static StorageType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                return null;
            } else {
                return values()[ordinal];
            }
        }

        private static class TypeAdapter implements JsonSerializer<StorageType>, JsonDeserializer<StorageType> {

            @Override
            public StorageType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                // Strings, objects and other non-numeric values all deserialize to null.
                if (json.isJsonPrimitive()) {
                    JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                    if (jsonPrimitive.isNumber()) {
                        int ordinal = jsonPrimitive.getAsInt();
                        return StorageType.fromOrdinal(ordinal);
                    }
                }

                return null;
            }

            @Override
            public JsonElement serialize(StorageType src, Type typeOfSrc, JsonSerializationContext context) {
                JsonPrimitive result = new JsonPrimitive(src.ordinal());

                return result;
            }
        }
    }

    enum DiscountType {
        NEW_INSTALLATION_INTRO_DISCOUNT, PROMOTIONAL_DISCOUNT, SINGLE_SHOT_DISCOUNT;

        /**
         * Shared by the type selector and the adapter below; gives null for any number outside 0
         * to 2.
         */
        static DiscountType fromOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= values().length) {
                return null;
            } else {
                return values()[ordinal];
            }
        }

        private static class TypeAdapter implements JsonSerializer<DiscountType>, JsonDeserializer<DiscountType> {

            @Override
            public DiscountType deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                if (json.isJsonPrimitive()) {
                    JsonPrimitive jsonPrimitive = json.getAsJsonPrimitive();
                    if (jsonPrimitive.isNumber()) {
                        int ordinal = jsonPrimitive.getAsInt();
                        return DiscountType.fromOrdinal(ordinal);
                    }
                }

                return null;
            }

            @Override
            public JsonElement serialize(DiscountType src, Type typeOfSrc, JsonSerializationContext context) {
                JsonPrimitive result = new JsonPrimitive(src.ordinal());

                return result;
            }

        }
    }

    /**
     * The only field used by equals and hashCode; subclasses with a fixed id therefore compare
     * equal across instances.
     */
    @Expose
    private String internalId;
    @Expose
    private String sku;
    /**
     * Higher values sort first under compareTo.
     */
    @Expose
    private int priority;
    @Expose
    private StorageType storageType;

    Discount() {
    }

    Discount(String internalId, String sku, int priority, StorageType storageType) {
        this.internalId = internalId;
        this.sku = sku;
        this.priority = priority;
        this.storageType = storageType;
    }

    public String getInternalId() {
        return internalId;
    }

    public String getSku() {
        return sku;
    }

    public int getPriority() {
        return priority;
    }

    public StorageType getStorageType() {
        return storageType;
    }

    /**
     * Written to JSON under the key discountType, which the type selector in getGson reads back to
     * choose the subclass.
     */
    @ExposeMethodResult(value = "discountType", conflictResolution = ExposeMethodResult.ConflictResolutionStrategy.SKIP)
    abstract DiscountType getDiscountType();

    /**
     * The subclass's own time rule; isValid combines it with the price check.
     */
    abstract boolean internalIsValid();

    public abstract String getDescriptionText(Context context, ElbedorIAPHandler iapHandler, String comparableSku);

    public abstract boolean willBecomeValid();

    /**
     * Final, so every subclass goes through the price check. With no handler or no product for the
     * SKU, only internalIsValid decides. With no regular SKU the price check passes. Otherwise the
     * discount is invalid when its own price is unknown or equal to the regular price.
     */
    public final boolean isValid() {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        boolean productConfigValid = true;

        if (iapHandler != null) {
            String sku = getSku();
            ElbedorProduct product = iapHandler.getProductForSku(sku);
            if (product != null) {
                String regularSku = iapHandler.getRegularSkuForProduct(product);
                if (regularSku == null) {
                    // no regular sku to compare prices against
                    productConfigValid = true;
                } else {
                    Float discountPriceAmount = iapHandler.getPriceAmount(sku);
                    Float priceAmount = iapHandler.getPriceAmount(regularSku);
                    // Float.equals compares exact values, so equal prices such as 2.99 and 2.99
                    // count as no discount; an unknown regular price does not invalidate the
                    // discount.
                    if (discountPriceAmount == null || discountPriceAmount.equals(priceAmount)) {
                        // there is obviously no discount for this product
                        productConfigValid = false;
                    }
                }
            }
        }

        return productConfigValid && internalIsValid();
    }

    /**
     * Checks only that the required stored fields are present, not timing or prices; an unreadable
     * storageType ordinal makes this false.
     */
    public boolean isSane() {
        return internalId != null && sku != null && storageType != null;
    }

    public String getBadgeText(Context applicationContext, ElbedorIAPHandler iapHandler, String sku) {
        Float discountPercentage = getDiscountPercentage(iapHandler, sku);
        if (discountPercentage != null) {
            // Negated so a saving shows as a negative percentage: a factor of 0.25 is passed as
            // -25.0. Gives null when either price is unknown.
            return applicationContext.getString(R.string.percentage_format, -discountPercentage * 100.0f);
        } else {
            return null;
        }
    }

    public String getNotificationText(Context context, ElbedorIAPHandler handler, String sku) {
        return getDescriptionText(context, handler, sku);
    }

    /**
     * sku is the product compared against: a regular 4.99 minus a discounted 2.99 gives 2.0. Null
     * when either price is missing or the two currency codes differ.
     */
    public Float getSavedAmount(ElbedorIAPHandler iapHandler, String sku) {
        Float comparingPrice = iapHandler.getPriceAmount(sku);
        String comparingCurrencyCode = iapHandler.getPriceCurrencyCode(sku);

        String discountSku = getSku();
        Float discountPrice = iapHandler.getPriceAmount(discountSku);

        if (comparingPrice != null && discountPrice != null &&
                comparingCurrencyCode != null && comparingCurrencyCode.equals(iapHandler.getPriceCurrencyCode(discountSku))) {
            return comparingPrice - discountPrice;
        } else {
            return null;
        }
    }

    public String getSavedAmountFormatted(ElbedorIAPHandler iapHandler, String sku) {
        Float savedAmount = getSavedAmount(iapHandler, sku);
        if (savedAmount != null) {
            String currencyCode = iapHandler.getPriceCurrencyCode(sku);
            if (currencyCode != null) {
                Currency currency = Currency.getInstance(currencyCode);
                if (currency != null) {
                    // Uses the device's default locale for layout but the compared product's
                    // currency for the symbol.
                    NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
                    currencyFormat.setCurrency(currency);
                    String amount = currencyFormat.format(savedAmount);

                    return amount;
                }
            }
        }

        return null;
    }

    private Float getDiscountPercentage(ElbedorIAPHandler iapHandler, String sku) {
        String discountSku = getSku();
        Float discountPrice = iapHandler.getPriceAmount(discountSku);
        Float price = iapHandler.getPriceAmount(sku);

        if (discountPrice != null && price != null) {
            // rounded to steps of 5 percent
            float percentageFactor = 1 / 0.05f;
            // For example, price 10.0 and discount price 7.49 give 0.251; times 20 is 5.02,
            // rounded to 5, divided by 20 gives 0.25.
            return Math.round(((price - discountPrice) / price) * percentageFactor) / percentageFactor;
        } else {
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Discount)) return false;

        Discount discount = (Discount) o;

        // Only internalId is compared, so a discount of another subclass with the same id is
        // equal, and two null ids are equal.
        return internalId != null ? internalId.equals(discount.internalId) : discount.internalId == null;

    }

    @Override
    public int hashCode() {
        return internalId != null ? internalId.hashCode() : 0;
    }

    @Override
    public int compareTo(Discount discount) {
        // Arguments are swapped to sort by descending priority: with priorities 5 and 2, the 5
        // sorts first. Equal priorities give 0.
        return Integer.compare(discount.getPriority(), getPriority());
    }

    @Override
    public String toString() {
        return "Discount{" +
                "internalId='" + internalId + '\'' +
                ", sku='" + sku + '\'' +
                ", priority=" + priority +
                ", storageType=" + storageType +
                '}';
    }

    /**
     * Handles Discount and its subclasses only; every other type is left to Gson's other adapters
     * by returning null.
     */
    private static class DiscountTypeAdapterFactory implements TypeAdapterFactory {

        @Override
        public <T> com.google.gson.TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {

            // Only Discount and its subclasses are handled here.
            if (!Discount.class.isAssignableFrom(type.getRawType())) {
                return null;
            }

            // getDelegateAdapter returns the adapter Gson would use without this factory, so the
            // wrapper never calls itself.
            final com.google.gson.TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);

            return new com.google.gson.TypeAdapter<T>() {

                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    // Serializes to a tree first so the original keys can be merged in before
                    // anything is written.
                    JsonElement tree = delegate.toJsonTree(value);

                    if (value instanceof Discount) {
                        Discount deserializedDiscount = (Discount) value;

                        // Carry over fields of the originally read JSON, so that fields unknown to the
                        // class survive a read/write round trip.
                        if (deserializedDiscount.originalJson != null &&
                                deserializedDiscount.originalJson.isJsonObject() &&
                                tree.isJsonObject()) {

                            JsonObject clonedJsonObject = tree.getAsJsonObject();

                            JsonObject originalJsonObject = deserializedDiscount.originalJson.getAsJsonObject();
                            for (Map.Entry<String, JsonElement> entry : originalJsonObject.entrySet()) {
                                // only add values the delegate has not written itself
                                if (!clonedJsonObject.has(entry.getKey())) {
                                    // Original keys that no field or exposed method wrote are
                                    // copied back unchanged; keys the delegate wrote keep their
                                    // current values.
                                    clonedJsonObject.add(entry.getKey(), entry.getValue());
                                }
                            }
                        }
                    }

                    Streams.write(tree, out);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    JsonElement tree = Streams.parse(in);
                    // Parsing into a tree once lets the same element both build the object and be
                    // kept on it.
                    T object = delegate.fromJsonTree(tree);

                    // Keeps the whole parsed element, including keys the delegate ignored.
                    if (object instanceof Discount) {
                        ((Discount) object).originalJson = tree;
                    }

                    return object;
                }

            };

        }

    }

    private JsonElement originalJson;


}
