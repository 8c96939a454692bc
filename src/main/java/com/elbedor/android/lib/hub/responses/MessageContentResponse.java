/*
 * Content of one message: English and German titles and texts, a header image URL and featured
 * places. getMessageTitle and getText pick the language, and mergeWith joins only the place lists
 * across pages.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.FeaturedPlace;

import java.util.ArrayList;
import java.util.Locale;

public class MessageContentResponse extends ElbedorHubResponse {

    @Expose
    private String messageTitle_en;
    @Expose
    private String messageTitle_de;
    @Expose
    private String text_en;
    @Expose
    private String text_de;
    @Expose
    private String headerImageUrl;
    @Expose
    private ArrayList<FeaturedPlace> pois;

    /**
     * Only pois are merged; the titles, texts and image URL stay those of this response.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof MessageContentResponse) {
            ArrayList<FeaturedPlace> toMergeResponsePois = ((MessageContentResponse)otherResponse).pois;
            if (toMergeResponsePois != null) {
                if (this.pois != null) {
                    this.pois.addAll(toMergeResponsePois);
                } else {
                    this.pois = toMergeResponsePois;
                }
            }
        }
    }

    public String getMessageTitle_en() {
        return messageTitle_en;
    }

    public String getMessageTitle_de() {
        return messageTitle_de;
    }

    public String getText_en() {
        return text_en;
    }

    public String getText_de() {
        return text_de;
    }

    public String getHeaderImageUrl() {
        return headerImageUrl;
    }

    /**
     * Compares lang case-insensitively with "de", the language of Locale.GERMAN, so "de" or "DE"
     * yields the German title and any other code, such as "fr", yields the English one. lang must
     * not be null, because calling equalsIgnoreCase on null throws.
     */
    public String getMessageTitle(String lang){
        if(lang.equalsIgnoreCase(Locale.GERMAN.getLanguage())){
            return getMessageTitle_de();
        }
        return getMessageTitle_en();
    }

    /**
     * Applies the same language rule as getMessageTitle to the body text.
     */
    public String getText(String lang){
        if(lang.equalsIgnoreCase(Locale.GERMAN.getLanguage())){
            return getText_de();
        }
        return getText_en();
    }

    public ArrayList<FeaturedPlace> getPois() {
        return pois;
    }

    /**
     * Lists only pois, not the texts.
     */
    @Override
    public String toString() {
        return "MessageContentResponse{" +
                "pois=" + pois +
                '}';
    }
}
