/*
 * Holds one country row read by column position from a database cursor: an id, names in five
 * languages, an ISO code, an optional address format and house-number position, and one required
 * plus one optional continent value. Name lookup picks the field that matches the device UI
 * language and falls back to English. Missing address settings fall back to the static defaults in
 * the nested AddressFormat, which also builds a label with the house number before or after the
 * street. Equality and hashing cover every stored field, nulls included.
 */
package com.elbedor.android.lib.maps.model;

import android.database.Cursor;

import com.elbedor.android.lib.common.helpers.DeviceHelper;

public class Country {

    private int id;
    private String nameEn;
    private String nameDe;
    private String nameFr;
    private String nameEs;
    private String nameIt;
    private String isoCode;
    private String addressFormat;
    /**
     * Boxed so that a NULL column stays null and getAddressPosition can substitute the default;
     * continent2 is boxed for the same reason.
     */
    private Integer addressPosition;
    private int continent1;
    private Integer continent2;

    /**
     * Reads by fixed index, so the query must select columns in this order: 0 id, 1 to 5 names in
     * English, German, French, Spanish and Italian, 7 ISO code, 8 address format, 9 address
     * position, 10 first continent, 11 second continent. Column 6 is not read. The id and first
     * continent are read without a null check; every other field stays null when its column is
     * NULL.
     */
    public Country(Cursor c) {
        id = c.getInt(0);
        if (!c.isNull(1))
            nameEn = c.getString(1);
        if (!c.isNull(2))
            nameDe = c.getString(2);
        if (!c.isNull(3))
            nameFr = c.getString(3);
        if (!c.isNull(4))
            nameEs = c.getString(4);
        if (!c.isNull(5))
            nameIt = c.getString(5);
        if (!c.isNull(7))
            isoCode = c.getString(7);
        if (!c.isNull(8))
            addressFormat = c.getString(8);
        if (!c.isNull(9))
            addressPosition = c.getInt(9);
        continent1 = c.getInt(10);
        if (!c.isNull(11))
            continent2 = c.getInt(11);
    }

    public int getId() {
        return id;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameIt() {
        return nameIt;
    }

    public String getNameEs() {
        return nameEs;
    }

    /**
     * Maps the UI language code from DeviceHelper to one of the five name fields. Any other code,
     * or a matching field that is null, yields nameEn. For example, with UI language "de" and no
     * German name, the English name is returned. The result is null only when nameEn is null too.
     */
    public String getNameLocalized() {
        final String lang = DeviceHelper.getCurrentLanguage().getUiLang();
        String res = null;

        switch (lang) {
            case "en":
                res = nameEn;
                break;
            case "de":
                res = nameDe;
                break;
            case "fr":
                res = nameFr;
                break;
            case "es":
                res = nameEs;
                break;
            case "it":
                res = nameIt;
                break;
        }

        if (res == null) {
            res = nameEn;
        }
        return res;
    }

    @Deprecated
    public boolean isLanguageRenderingStyleBoth() {
        return false;
    }

    public String getIsoCode() {
        return isoCode;
    }

    /**
     * Uses AddressFormat.defaultAddressRegex when the row had no format, so the result is never
     * null.
     */
    public String getAddressFormat() {
        if (addressFormat != null) return addressFormat;
        else return AddressFormat.defaultAddressRegex;
    }

    /**
     * Uses AddressFormat.defaultAddressPosition, which is 2, when the row had no position.
     */
    public int getAddressPosition() {
        if (addressPosition != null) return addressPosition;
        else return AddressFormat.defaultAddressPosition;
    }

    /**
     * Builds a new object on each call from the two getters, so both defaults apply here as well.
     */
    public AddressFormat getAddressFormatObject() {
        return new AddressFormat(getAddressFormat(), getAddressPosition());
    }

    public int getContinent1() {
        return continent1;
    }

    public Integer getContinent2() {
        return continent2;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country country = (Country) o;

        // Compares exactly the fields that hashCode combines, so equal countries hash alike.
        if (id != country.id) return false;
        if (continent1 != country.continent1) return false;
        if (nameEn != null ? !nameEn.equals(country.nameEn) : country.nameEn != null) return false;
        if (nameDe != null ? !nameDe.equals(country.nameDe) : country.nameDe != null) return false;
        if (nameFr != null ? !nameFr.equals(country.nameFr) : country.nameFr != null) return false;
        if (nameIt != null ? !nameIt.equals(country.nameIt) : country.nameIt != null) return false;
        if (nameEs != null ? !nameEs.equals(country.nameEs) : country.nameEs != null) return false;
        if (isoCode != null ? !isoCode.equals(country.isoCode) : country.isoCode != null)
            return false;
        if (addressFormat != null ? !addressFormat.equals(country.addressFormat) : country.addressFormat != null)
            return false;
        if (addressPosition != null ? !addressPosition.equals(country.addressPosition) : country.addressPosition != null)
            return false;
        return continent2 != null ? continent2.equals(country.continent2) : country.continent2 == null;
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (nameEn != null ? nameEn.hashCode() : 0);
        result = 31 * result + (nameDe != null ? nameDe.hashCode() : 0);
        result = 31 * result + (nameFr != null ? nameFr.hashCode() : 0);
        result = 31 * result + (nameIt != null ? nameIt.hashCode() : 0);
        result = 31 * result + (nameEs != null ? nameEs.hashCode() : 0);
        result = 31 * result + (isoCode != null ? isoCode.hashCode() : 0);
        result = 31 * result + (addressFormat != null ? addressFormat.hashCode() : 0);
        result = 31 * result + (addressPosition != null ? addressPosition.hashCode() : 0);
        result = 31 * result + continent1;
        result = 31 * result + (continent2 != null ? continent2.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Country{" +
                "id=" + id +
                ", nameEn='" + nameEn + '\'' +
                ", nameDe='" + nameDe + '\'' +
                ", nameFr='" + nameFr + '\'' +
                ", nameIt='" + nameIt + '\'' +
                ", nameEs='" + nameEs + '\'' +
                ", isoCode='" + isoCode + '\'' +
                ", addressFormat='" + addressFormat + '\'' +
                ", addressPosition=" + addressPosition +
                ", continent1=" + continent1 +
                ", continent2=" + continent2 +
                '}';
    }

    /**
     * Pairs a regex for splitting an address with a position value that decides the label order.
     */
    public static class AddressFormat {
        /**
         * Two groups: any text, then, after whitespace, a run of digits.
         */
        public final static String defaultAddressRegex = "(.+)\\s+(\\d+)";
        public final static int defaultAddressPosition = 2;
        public static final AddressFormat defaultAddressFormat = new AddressFormat(defaultAddressRegex, defaultAddressPosition);
        public final String addressRegex;
        public final int addressPosition;

        public AddressFormat(String addressRegex, int addressPosition) {
            this.addressRegex = addressRegex;
            this.addressPosition = addressPosition;
        }

        /**
         * Position 2 puts the street first: street "Hauptstrasse" and number "12" give
         * "Hauptstrasse 12". Any other value gives "12 Hauptstrasse".
         */
        public String createLabel(String houseNumber, String street) {
            if (addressPosition == 2) return street + " " + houseNumber;
            else return houseNumber + " " + street;
        }

        @Override
        public String toString() {
            return "[" + addressPosition + "],[" + addressRegex + "]";
        }
    }
}
