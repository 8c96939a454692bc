/*
 * Stores, per table name, the time of the last downsync as one row in the hub content provider.
 * query either wraps the stored row or builds an unsaved instance dated at the epoch, so callers
 * always get an object they can read, update with setTimestamp and persist through Persistable.
 * The id is taken from the item URI the provider returns. Rows are deleted hard and never cached.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.HubContract;

import java.util.Date;

public class HubDownsyncTimestamp extends Persistable
{
    private Long id;
    private String tableName;
    private Date timestamp;

    private HubDownsyncTimestamp()
    {
        super(null);
    }

    private HubDownsyncTimestamp(final String tableName,
        final Date timestamp)
    {
        super(null);
        this.tableName = tableName;
        this.timestamp = timestamp;
    }

    private HubDownsyncTimestamp(Cursor cursor)
    {
        // Passes column positions 0, 3, 4 and -1 to Persistable; columns 1 and 2 hold the table
        // name and the timestamp in milliseconds.
        super(cursor, 0, 3, 4, -1);

        tableName = cursor.getString(1);
        timestamp = new Date(cursor.getLong(2));
    }

    public static HubDownsyncTimestamp query(ContentResolver resolver,
        final String tableName)
    {
        final Cursor cursor = resolver.query(HubContract.DownsyncTimestamps.getContentUri(),
            HubContract.DownsyncTimestamps.Projection.projection,
            "downsynctimestamps.table_name=?",
            new String[] { tableName },
            null);

        try {
            // Only the first matching row is used if several share the same table name.
            if (cursor != null && cursor.moveToFirst()) {
                return new HubDownsyncTimestamp(cursor);
            } else {
                // When no row exists yet, a Date of 0 means nothing has been synced. The id stays
                // null, so getItemContentUri returns null until the object is persisted.
                return new HubDownsyncTimestamp(tableName,
                    new Date(0));
            }
        } finally {
            // The cursor is closed in finally, even when the constructor throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void updateFrom(HubDownsyncTimestamp src)
    {
        super.updateFrom(src);
        tableName = src.tableName;
        timestamp = src.timestamp;
    }

    @Override
    protected void setItemContentUri(Uri itemContentUri)
    {
        if (itemContentUri != null) {
            id = HubContract.DownsyncTimestamps.getId(itemContentUri);
        }
    }

    @Override
    public Uri getItemContentUri()
    {
        return (id != null) ? HubContract.DownsyncTimestamps.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri()
    {
        return HubContract.DownsyncTimestamps.getContentUri();
    }

    @Override
    protected ContentValues toContentValues()
    {
        final ContentValues values = new ContentValues();
        values.put("table_name", tableName);
        // Stored as epoch milliseconds to match how the cursor constructor reads it; timestamp
        // must be non-null at this point.
        values.put("timestamp", timestamp.getTime());

        return values;
    }

    @Override
    protected DeletionMode getDeletionMode()
    {
        return DeletionMode.HARD;
    }

    @Override
    public Long getId()
    {
        return id;
    }

    @Override
    public void setId(long id)
    {
        this.id = id;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Date timestamp)
    {
        this.timestamp = timestamp;
    }

    @Override
    protected boolean shouldCache()
    {
        return false;
    }
}
