/*
 * Records an analytics event with a random UUID, a name, a time, the app version code and optional
 * key/value attributes. Events are saved locally through Persistable. Their attributes are saved
 * as separate rows linked by event id, in a batch run after the event row is inserted.
 * queryForUpsync reads events back from a joined event/attribute query, rebuilding each event and
 * its attributes from consecutive rows. The events are then sent with Gson, where
 * AttributeSerializer turns the attribute list into one JSON object.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.db.Persistable;
import com.elbedor.android.lib.hub.database.EventsContract;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HubEvent extends Persistable
{
    @Expose private String uuid;
    @Expose @SerializedName("en") private String eventName;
    @Expose @SerializedName("ts") private Date eventTime;
    private Integer appVersionCode;
    @Expose @SerializedName("attr") private Collection<HubEventAttribute> attributes;

    private Long id;

    private HubEvent()
    {
        super(null);
    }

    public HubEvent(final String eventName, final Map<String, String> attributes)
    {
        super(null);
        this.uuid = UUID.randomUUID().toString();
        this.eventName = eventName;
        this.eventTime = new Date();
        this.appVersionCode = ElbedorBuildConfig.getVersionCode();

        // A null or empty map leaves attributes null rather than an empty list.
        if (attributes != null && attributes.size() > 0) {
            this.attributes = new ArrayList<>();
            for (Map.Entry<String, String> attr : attributes.entrySet()) {
                this.attributes.add(new HubEventAttribute(attr.getKey(), attr.getValue()));
            }
        }
    }

    @Deprecated
    public HubEvent(final String uuid, final String eventName, final Date eventTime,
        final int appVersionCode, final Collection<HubEventAttribute> attributes)
    {
        super(null);
        this.uuid = uuid;
        this.eventName = eventName;
        this.eventTime = eventTime;
        this.appVersionCode = appVersionCode;
        this.attributes = attributes;
    }

    private HubEvent(Cursor cursor)
    {
        // Persistable receives column positions 0, 5, 6 and -1. The loop below compares id with
        // column 0, so it relies on id holding that column's value when this call returns.
        super(cursor, 0, 5, 6, -1);

        // The reads below use fixed positions in the joined projection, so any other column layout
        // is rejected before reading.
        if (cursor.getColumnCount() != EventsContract.Events.ProjectionWithAttributes.projection.length) {
            throw new RuntimeException("Unexpected column count: " + cursor.getColumnCount() +
                ", expected " + EventsContract.Events.ProjectionWithAttributes.projection.length);
        }

        uuid = cursor.getString(1);
        eventName = cursor.getString(2);
        eventTime = new Date(cursor.getLong(3));
        appVersionCode = cursor.getInt(4);

        attributes = new ArrayList<>();
        Logger.v("HubEvent.ctor", "constructed event " + id);

        // consume all joined attribute rows that belong to this event
        do {
            // Rows come from a join, so an event without attributes yields one row whose attribute
            // columns, starting at 8, are null.
            if (!cursor.isNull(8)) {
                attributes.add(new HubEventAttribute(cursor));
            }
        } while (cursor.moveToNext()
            && id == cursor.getLong(0));

        if (attributes.isEmpty()) {
            attributes = null;
        }
        // Steps back onto this event's last row so the caller's moveToNext lands on the next
        // event's first row. Example with rows whose ids are 1, 1, 2: event 1 reads rows 0 and 1,
        // stops on row 2, steps back to row 1, and the caller moves to row 2. Event 2 reads row 2,
        // moveToNext fails, it steps back to row 2, and the caller's moveToNext leaves the cursor
        // after the last row.
        cursor.moveToPrevious();
    }

    public static Collection<HubEvent> queryForUpsync(ContentResolver resolver)
    {
        final Collection<HubEvent> ret = new ArrayList<>();
        final Cursor cursor = resolver.query(EventsContract.Events.buildAttributesUri(),
            EventsContract.Events.ProjectionWithAttributes.projection,
            null,
            null,
            null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Each constructor call consumes all rows of one event, so this loop makes one
                // HubEvent per event id.
                while (!cursor.isAfterLast()) {
                    final HubEvent event = new HubEvent(cursor);
                    ret.add(event);
                    cursor.moveToNext();
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    @Override
    protected void setItemContentUri(Uri itemContentUri)
    {
        if (itemContentUri != null) {
            id = EventsContract.Events.getId(itemContentUri);
        }
    }

    @Override
    public Uri getItemContentUri()
    {
        return id != null ? EventsContract.Events.buildUri(id) : null;
    }

    @Override
    public Uri getContentUri()
    {
        return EventsContract.Events.getContentUri();
    }

    @Override
    protected ContentValues toContentValues()
    {
        final ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("eventName", eventName);
        values.put("eventTime", eventTime.getTime());
        values.put("appVersionCode", appVersionCode);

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

    @Override
    public synchronized Uri persist(ContentResolver resolver, Date when, boolean skipOnlinePersist)
    {
        // The event row is written first so that id is set before the attributes reference it.
        final Uri uri = super.persist(resolver, when, skipOnlinePersist);
        Logger.v("HubEvent.persist", "persisted event " + id);

        if (!skipOnlinePersist && attributes != null && attributes.size() > 0) {
            final ArrayList<Persistable> persistables
                = new ArrayList<>(attributes.size());
            final ArrayList<ContentProviderOperation> operations
                = new ArrayList<>(attributes.size());

            for (HubEventAttribute attribute : attributes) {
                // Each attribute needs the parent id in its content values before its operation is
                // built.
                attribute.setEventId(id);
                persistables.add(attribute);
                operations.add(attribute.getPersistOperation(when, skipOnlinePersist));
            }

            try {
                // Results come back in operation order, so result i belongs to
                // persistables.get(i).
                final ContentProviderResult[] results = resolver.applyBatch(HubEventAttribute
                    .sgetContentUri().getAuthority(), operations);
                for (int i = 0; i < results.length; i++) {
                    persistables.get(i).processContentProviderResult(results[i]);
                }
            } catch (RemoteException | OperationApplicationException | IllegalArgumentException e) {
                Logger.e("HubEvent.persist", e);
                TrackingManager.getInstance().logException(e);
            }
        }

        return uri;
    }

    public static class AttributeSerializer implements JsonSerializer<Collection<HubEventAttribute>>
    {
        @Override
        public JsonElement serialize(Collection<HubEventAttribute> hubEventAttributes, Type type,
            JsonSerializationContext context)
        {
            // With duplicate keys the last value wins, and HashMap gives no fixed key order in the
            // JSON.
            final Map<String, String> map = new HashMap<>();
            for (HubEventAttribute attribute : hubEventAttributes) {
                map.put(attribute.getKey(), attribute.getValue());
            }

            return context.serialize(map);
        }
    }
}
