/*
 * Gson request body that sends the events under "ev" and an aaid string under "aaid"; the private
 * no-argument constructor leaves both null.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Collection;

public class HubEventRequestBody
{
    @Expose @SerializedName("ev") private Collection<HubEvent> events;
    @Expose @SerializedName("aaid") private String aaid;

    private HubEventRequestBody()
    {
    }

    public HubEventRequestBody(Collection<HubEvent> events, String aaid)
    {
        this.events = events;
        this.aaid = aaid;
    }
}
