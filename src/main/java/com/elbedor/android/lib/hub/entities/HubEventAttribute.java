/*
 * Holds one key/value pair of a HubEvent, stored as its own row linked by event id. It is built
 * either from a key and value for a new event, or from the attribute columns of a joined
 * event/attribute cursor row. HubEvent sets the event id and batches the attribute's persist
 * operations.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.EventsContract;

public class HubEventAttribute extends Persistable
{
    private Long id;
    private Long eventId;
    private String key;
    private String value;

    private HubEventAttribute()
    {
        super(null);
    }

    public HubEventAttribute(final String attrKey, final String attrValue)
    {
        super(null);
        this.key = attrKey;
        this.value = attrValue;
    }

    HubEventAttribute(Cursor cursor)
    {
        // Attribute columns sit at positions 8 to 12 of the joined row; Persistable receives 8,
        // 11, 12 and -1.
        super(cursor, 8, 11, 12, -1);

        if (cursor.getColumnCount() != EventsContract.Events.ProjectionWithAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() +
                ", expected " + EventsContract.Events.ProjectionWithAttributes.projection.length);
        }

        // Column 0 holds the owning event's id in the joined row.
        eventId = cursor.getLong(0);
        key = cursor.getString(9);
        value = cursor.getString(10);
    }

    public Long getEventId()
    {
        return eventId;
    }

    /**
     * HubEvent.persist sets this once the event has an id; until then toContentValues writes a
     * null eventId.
     */
    void setEventId(Long eventId)
    {
        this.eventId = eventId;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    protected void setItemContentUri(Uri itemContentUri)
    {
        if (itemContentUri != null) {
            id = EventsContract.Attributes.getId(itemContentUri);
        }
    }

    @Override
    public Uri getItemContentUri()
    {
        return id != null ? EventsContract.Attributes.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri()
    {
        return sgetContentUri();
    }

    /**
     * Static so that HubEvent can get the authority for applyBatch without an instance.
     */
    static Uri sgetContentUri()
    {
        return EventsContract.Attributes.getContentUri();
    }

    @Override
    protected ContentValues toContentValues()
    {
        final ContentValues values = new ContentValues();
        values.put("eventId", eventId);
        values.put("attrName", key);
        values.put("attrValue", value);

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
    protected void setId(long id)
    {
        this.id = id;
    }

    @Override
    protected boolean shouldCache()
    {
        return false;
    }
}
