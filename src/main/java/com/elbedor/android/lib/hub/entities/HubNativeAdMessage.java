/*
 * Defines a NativeAd message wrapping a user message built with id -1. Both classes override
 * persist to return null without calling the superclass, so neither writes anything through the
 * content resolver. Callers must expect a null uri from these objects.
 */
package com.elbedor.android.lib.hub.entities;

import android.content.ContentResolver;
import android.net.Uri;

import java.util.Date;

public class HubNativeAdMessage extends HubMessage
{
    public HubNativeAdMessage()
    {
        super(MessageType.NativeAd, new HubNativeAdUserMessage());
    }

    @Override
    public synchronized Uri persist(ContentResolver contentResolver, Date earliestSyncDate, boolean useBatchOperation)
    {
        return null;
    }

    private static class HubNativeAdUserMessage extends HubUserMessage
    {
        private HubNativeAdUserMessage()
        {
            super(-1L);
        }

        @Override
        public synchronized Uri persist(ContentResolver contentResolver, Date newSyncDate, boolean useBatchOperation)
        {
            return null;
        }
    }
}
