/*
 * Represents one user property, keyed by name, holding a number, a string or both, stored in the
 * Properties table and named "propertyName" and "intValue" in JSON. Unlike the other entities it
 * has no persisted flag: a null local id means unstored, and setItemContentUri adopts whatever id
 * the stored URI carries. toContentValues never writes _id, so the store assigns it. query logs
 * SQLite failures and returns whatever rows it had read, so a failed read looks like fewer results
 * rather than an error.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.ArrayList;
import java.util.Collection;

public class HubUserProperty extends Persistable {
    /**
     * Stays null until setItemContentUri or setId supplies the row id; getItemContentUri relies on
     * this.
     */
    private Long id;

    @Expose
    @SerializedName("propertyName")
    private String key;

    @Expose
    @SerializedName("intValue")
    private Long numberValue;

    @Expose
    private String stringValue;

    private HubUserProperty() {
        super(null);
    }

    public HubUserProperty(String key) {
        // A key with no value becomes the number 1, so a property can work as a present-or-absent
        // flag.
        this(key, 1l);
    }

    public HubUserProperty(String key, Long numberValue) {
        this(key, numberValue, null);
    }

    public HubUserProperty(String key, String stringValue) {
        this(key, null, stringValue);
    }

    /**
     * At least one value must be set and both may be set. The setters and updateFrom do not repeat
     * this check.
     */
    public HubUserProperty(String key, Long numberValue, String stringValue) {
        super(null);
        this.key = key;
        if (numberValue == null && stringValue == null) {
            throw new IllegalArgumentException("Either numberValue or stringValue must be set");
        }
        this.numberValue = numberValue;
        this.stringValue = stringValue;
    }

    private HubUserProperty(Cursor c) {
        // Positions 0 and 4 to 6 go to the base constructor; this constructor reads positions 1 to
        // 3.
        super(c, 0, 5, 6, 4);

        // The fixed positions below assume the Properties projection, so a different column count
        // throws.
        if (c.getColumnCount() != HubContract.Properties.Projection.projection.length) {
            throw new RuntimeException("Unexpected column count: "
                    + c.getColumnCount() + ", expected " + HubContract.Properties.Projection.projection.length);
        }

        key = c.getString(1);
        numberValue = getLong(c, 2);
        stringValue = c.getString(3);
    }

    /**
     * An SQLiteException is logged and not rethrown. Rows built before the failure stay in the
     * returned list, and the list is empty but never null when nothing was read.
     */
    public static Collection<HubUserProperty> query(ContentResolver contentResolver,
                                                    String selection, String[] selectionArgs, String sortOrder) {
        Collection<HubUserProperty> userProperties = new ArrayList<HubUserProperty>();

        Cursor c = null;
        try {
            c = contentResolver.query(HubContract.Properties.getContentUri(),
                    HubContract.Properties.Projection.projection, selection, selectionArgs, sortOrder);
            if (c != null) {
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        userProperties.add(new HubUserProperty(c));
                        c.moveToNext();
                    }
                }
            }
        } catch (SQLiteException ex) {
            TrackingManager.getInstance().logException(ex);
        } finally {
            if (c != null) c.close();
        }
        return userProperties;
    }

    static public Collection<HubUserProperty> queryForUpsync(ContentResolver contentResolver) {
        // Selects properties modified after their last sync; the selection has no placeholders, so
        // selectionArgs is null.
        String additionalConstraint = "properties.syncDate<properties.modifyDate";

        return query(contentResolver, additionalConstraint, null, null);
    }

    public void updateFrom(HubUserProperty userProperty) {
        // Only a property with the same key may be merged. Both values are replaced, even with
        // nulls.
        if (!this.key.equals(userProperty.key)) {
            throw new RuntimeException("update from a different property key? not a good idea at all!");
        }
        super.updateFrom(userProperty);
        numberValue = userProperty.numberValue;
        stringValue = userProperty.stringValue;
    }

    @Override
    protected void setItemContentUri(Uri itemUri) {
        if (itemUri != null) {
            // Takes the id from the URI without comparing it to any earlier id.
            this.id = HubContract.Properties.getId(itemUri);
        }
    }

    @Override
    public Uri getItemContentUri() {
        return id != null ? HubContract.Properties.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri() {
        return HubContract.Properties.getContentUri();
    }

    @Override
    protected boolean shouldCache() {
        return true;
    }

    @Override
    protected ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("key", key);
        cv.put("numberValue", numberValue);
        cv.put("stringValue", stringValue);
        return cv;
    }

    @Override
    protected DeletionMode getDeletionMode() {
        return DeletionMode.SOFT;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    protected void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public Long getNumberValue() {
        return numberValue;
    }

    public Long getNumberValue(long ifNotSet) {
        // Falls back only when no number is stored; for example getNumberValue(7) on a string-only
        // property returns 7.
        return numberValue != null ? numberValue : ifNotSet;
    }

    public void setNumberValue(Long numberValue) {
        this.numberValue = numberValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getStringValue(String ifNotSet) {
        return stringValue != null ? stringValue : ifNotSet;
    }

    public void setStringValue(String stringValue) {
        this.stringValue = stringValue;
    }

    @Override
    public String toString() {
        return "HubUserProperty{" +
                "id=" + id +
                ", key='" + key + '\'' +
                ", numberValue=" + numberValue +
                ", stringValue='" + stringValue + '\'' +
                "} " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HubUserProperty that = (HubUserProperty) o;

        // Keys decide first; after that, a property with number 5 and string "x" equals one with
        // number 5 and string "y".
        if (!key.equals(that.key)) return false;
        // a set number value decides alone; the string value is only compared when neither has a number value
        if (numberValue != null) return numberValue.equals(that.numberValue);
        if (that.numberValue != null) return false;

        return stringValue != null ? stringValue.equals(that.stringValue) : that.stringValue == null;
    }

    @Override
    public int hashCode() {
        int result = key.hashCode();
        result = 31 * result + (numberValue != null ? numberValue.hashCode() : 0);
        result = 31 * result + (stringValue != null ? stringValue.hashCode() : 0);
        return result;
    }
}
