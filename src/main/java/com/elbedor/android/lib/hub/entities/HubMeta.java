/*
 * Holds one Gson-exposed collection of unique ids, labelled unknown, returned as is and possibly
 * null.
 */
package com.elbedor.android.lib.hub.entities;

import com.google.gson.annotations.Expose;

import java.util.Collection;

public class HubMeta
{
    @Expose
    private Collection<Long> unknownUniqueIds;

    public Collection<Long> getUnknownUniqueIds()
    {
        return unknownUniqueIds;
    }
}
