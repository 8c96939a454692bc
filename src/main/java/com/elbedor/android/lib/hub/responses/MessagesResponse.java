/*
 * Reply holding a list of hub messages; mergeWith concatenates pages in the order they are merged.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.annotations.Expose;
import com.elbedor.android.lib.hub.entities.HubMessage;

import java.util.ArrayList;

public class MessagesResponse extends ElbedorHubResponse {

    @Expose
    private ArrayList<HubMessage> messages;

    /**
     * Appends the other reply's messages after this one's, so 20 and 5 messages give one list of
     * 25. If this reply has none, it adopts the other list by reference. Other response types are
     * ignored.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) {
        if (otherResponse instanceof MessagesResponse) {
            ArrayList<HubMessage> toMergeResponseMessages = ((MessagesResponse)otherResponse).messages;
            if (toMergeResponseMessages != null) {
                if (this.messages != null) {
                    this.messages.addAll(toMergeResponseMessages);
                } else {
                    this.messages = toMergeResponseMessages;
                }
            }
        }
    }

    public ArrayList<HubMessage> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return "MessagesResponse{" +
                "messages=" + messages +
                '}';
    }
}
