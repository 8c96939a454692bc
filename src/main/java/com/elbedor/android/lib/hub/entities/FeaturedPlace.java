/*
 * Describes a featured place whose fields come from JSON through Gson and may be backed by a
 * Place. Each getter prefers its own JSON value and falls back to the Place when that value is
 * missing. The category instead falls back to a fixed online category when there is no place. The
 * localized getters read the current UI language on every call and treat "de" as German and every
 * other language as English.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.db.OnlineCategorySingleton;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.entities.Place;

public class FeaturedPlace
{
    @Expose private String description_en;
    @Expose private String description_de;
    /**
     * Null when absent from the JSON, in which case getUniqueId uses the place's id instead.
     */
    @Expose private Long uniqueId;
    @SerializedName("title_en")
    @Expose private String name_en;
    @SerializedName("title_de")
    @Expose private String name_de;
    @SerializedName("category_en")
    @Expose private String categoryName_en;
    @SerializedName("category_de")
    @Expose private String categoryName_de;
    @Expose private String travelTip_en;
    @Expose private String travelTip_de;
    @Expose private String imageUrl;
    /**
     * Not exposed to Gson; it is set through the constructor or setPlace. It serves as the
     * fallback source for the id, image, names, category and location, but not for the travel tip
     * or description.
     */
    private Place place;

    public FeaturedPlace(Place place)
    {
        this.place = place;
    }

    public Long getUniqueId()
    {
        return uniqueId != null ? uniqueId : (place != null ? place.getUniqueId() : null);
    }

    public String getImageUrl()
    {
        // An explicit URL from the JSON wins. Otherwise a large image URL is built from the unique
        // id, and when neither id source is available the result is null.
        if (imageUrl != null) {
            return imageUrl;
        } else {
            Long uniqueId = getUniqueId();
            return (uniqueId != null)
                ? ElbedorImageLoader.getInstance().buildBitmapUrlForUniqueId(uniqueId, ElbedorImageLoader.Size.LARGE, false)
                : null;
        }
    }

    public void setPlace(Place place)
    {
        this.place = place;
    }

    public Place getPlace()
    {
        return place;
    }

    private String getNameEn()
    {
        // Empty strings count as missing here, so a blank JSON title also falls through to the
        // place.
        return StringHelper.isNotEmpty(name_en)
            ? name_en
            : (place != null ? place.getNameEn() : null);
    }

    private String getNameDe()
    {
        return StringHelper.isNotEmpty(name_de)
            ? name_de
            : (place != null ? place.getNameDe() : null);
    }

    public String getNameLocalized()
    {
        final String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();
        String nameLocalized;

        switch (uiLang) {
            case "de":
                nameLocalized = getNameDe();
                break;
            default:
                nameLocalized = getNameEn();
        }

        // The fallback has two steps: for "de" it tries name_de, then the place's German name,
        // then the place's localized name. The result is null only when no source gives a name.
        return (nameLocalized != null)
            ? nameLocalized
            : (place != null ? place.getLocalizedName() : null);
    }

    private String getCategoryName_en()
    {
        return StringHelper.isNotEmpty(categoryName_en) ? categoryName_en : null;
    }

    private String getCategoryName_de()
    {
        return StringHelper.isNotEmpty(categoryName_de) ? categoryName_de : null;
    }

    public String getCategoryNameLocalized()
    {
        String categoryNameLocalized;
        final String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();

        switch (uiLang) {
            case "de":
                categoryNameLocalized = getCategoryName_de();
                break;
            default:
                categoryNameLocalized = getCategoryName_en();
        }

        // A JSON category name counts only for the current language; otherwise the name comes from
        // getCategory.
        return (categoryNameLocalized != null)
            ? categoryNameLocalized
            : (getCategory().getLocalizedName());
    }

    public Category getCategory()
    {
        // Without a place, the category is looked up by a fixed id in the online category store.
        return (place != null)
            ? place.getPrimaryCategory()
            : OnlineCategorySingleton.getInstance().getCategory("5755742b7d49db45f067_ulm");
    }

    public String getTravelTipLocalized()
    {
        String travelTipLocalized;
        final String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();

        switch (uiLang) {
            case "de":
                travelTipLocalized = travelTip_de;
                break;
            default:
                travelTipLocalized = null;
        }

        // For German, travelTip_de is used when present and travelTip_en otherwise; other
        // languages always get travelTip_en. Only null triggers the fallback, so an empty German
        // string is returned as it is.
        return (travelTipLocalized != null) ? travelTipLocalized : travelTip_en;
    }

    public String getLocationLocalized()
    {
        return (place != null) ? place.getLocalizedLocationDescription() : null;
    }

    public String getDescriptionLocalized()
    {
        String descriptionLocalized;
        final String uiLang = DeviceHelper.getCurrentUILanguageConstant().getUiLang();

        switch (uiLang) {
            case "de":
                descriptionLocalized = description_de;
                break;
            default:
                descriptionLocalized = null;
        }

        // Follows the same rule as the travel tip: German falls back to English only on null, and
        // there is no Place fallback.
        return (descriptionLocalized != null) ? descriptionLocalized : description_en;
    }
}
