package com.elbedor.android.lib.tour.viator.responses;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;
import com.elbedor.android.lib.tour.entities.viator.ViatorProduct;

import io.gsonfire.PostProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The products of a Viator product search: <code>{"success":true, "totalCount":n, "data":[product, ...]}</code>
 */
public class ViatorProductsResponse extends ElbedorHubResponse {

    @Expose private Boolean success;
    @Expose private Integer totalCount;

    // filled by the GsonPostProcessor from "data"
    private List<ViatorProduct> tours;

    public List<ViatorProduct> getTours() {
        return tours;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof ViatorProductsResponse) {
            List<ViatorProduct> otherTours = ((ViatorProductsResponse) otherResponse).getTours();
            if (otherTours != null) {
                if (tours == null) {
                    tours = new ArrayList<>();
                }
                tours.addAll(otherTours);
            }
        }
    }

    /**
     * Reads the products from the "data" array (skipping entries that are not products) and orders them by their
     * Viator sort order.
     */
    public static class GsonPostProcessor implements PostProcessor<ViatorProductsResponse> {

        @Override
        public void postDeserialize(ViatorProductsResponse result, JsonElement src, Gson gson) {
            if (result == null || src == null || !src.isJsonObject()) {
                return;
            }
            JsonElement data = ((JsonObject) src).get("data");
            if (data == null || !data.isJsonArray()) {
                return;
            }
            List<ViatorProduct> products = new ArrayList<>(data.getAsJsonArray().size());
            for (JsonElement element : data.getAsJsonArray()) {
                if (element == null || !element.isJsonObject()) {
                    continue;
                }
                try {
                    products.add(gson.fromJson(element, ViatorProduct.class));
                } catch (JsonParseException e) {
                    Logger.w("ViatorProductsResponse.GsonPostProcessor.postDeserialize", "skipping product " + element, e);
                }
            }
            Collections.sort(products, new Comparator<ViatorProduct>() {
                @Override
                public int compare(ViatorProduct p1, ViatorProduct p2) {
                    int o1 = p1.getSortOrder() != null ? p1.getSortOrder() : Integer.MAX_VALUE;
                    int o2 = p2.getSortOrder() != null ? p2.getSortOrder() : Integer.MAX_VALUE;
                    return o1 < o2 ? -1 : (o1 == o2 ? 0 : 1);
                }
            });
            result.tours = products;
        }

        @Override
        public void postSerialize(JsonElement result, ViatorProductsResponse src, Gson gson) {
        }
    }
}
