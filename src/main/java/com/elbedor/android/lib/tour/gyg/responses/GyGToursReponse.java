package com.elbedor.android.lib.tour.gyg.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;
import com.elbedor.android.lib.tour.entities.gyg.GyGMetadata;
import com.elbedor.android.lib.tour.entities.gyg.GyGTour;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of GetYourGuide tours: <code>{"_metadata":{...}, "data":{"tours":[...]}}</code>
 */
public class GyGToursReponse extends ElbedorHubResponse {

    @Expose @SerializedName("_metadata") private GyGMetadata metadata;
    @Expose private Data data;

    public GyGMetadata getMetadata() {
        return metadata;
    }

    public List<GyGTour> getTours() {
        return data != null ? data.tours : null;
    }

    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof GyGToursReponse) {
            List<GyGTour> otherTours = ((GyGToursReponse) otherResponse).getTours();
            if (otherTours != null) {
                if (data == null) {
                    data = new Data();
                }
                if (data.tours == null) {
                    data.tours = new ArrayList<>();
                }
                data.tours.addAll(otherTours);
            }
            metadata = ((GyGToursReponse) otherResponse).metadata;
        }
    }

    private static class Data {
        @Expose private List<GyGTour> tours;
    }
}
