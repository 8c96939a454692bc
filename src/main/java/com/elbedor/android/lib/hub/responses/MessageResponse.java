/*
 * Reply whose JSON body is itself the message. The message field is not exposed to Gson and is
 * filled afterwards by a gson-fire post-processor.
 */
package com.elbedor.android.lib.hub.responses;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.elbedor.android.lib.hub.entities.HubMessage;

import io.gsonfire.PostProcessor;

public class MessageResponse extends ElbedorHubResponse {

    private HubMessage message;

    /**
     * Does nothing, so a merge keeps this response's own message.
     */
    @Override
    public void mergeWith(ElbedorHubResponse otherResponse) { }

    public HubMessage getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageResponse{" +
                "message=" + message +
                '}';
    }

    public static class GsonPostProcessor implements PostProcessor<MessageResponse> {
        @Override
        public void postDeserialize(MessageResponse result, JsonElement src, Gson gson) {
            // Parses the same source JSON a second time, now as a HubMessage, after the base
            // fields have been filled.
            if (result != null) {
                result.message = gson.fromJson(src, HubMessage.class);
            }
        }

        @Override
        public void postSerialize(JsonElement result, MessageResponse src, Gson gson) {
        }
    }
}
