/*
 * Downloads the user messages changed on the hub since the stored "messages" sync timestamp and
 * stores them locally. getRequest loads that timestamp row and sends it as the since-date. In
 * onResponse, messages already stored are updated in place on the calling thread. For each new
 * message, a task on the sync executor fetches the full message through ElbedorHub, links it to
 * the user message and persists it. Updates and finished tasks are counted together, and the
 * timestamp row is advanced only when that count equals the number of messages received.
 */
package com.elbedor.android.lib.hub.sync.hub.callables;

import android.util.LongSparseArray;

import com.android.volley.toolbox.RequestFuture;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubDownsyncTimestamp;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubUserMessage;
import com.elbedor.android.lib.hub.requests.MessageRequest;
import com.elbedor.android.lib.hub.requests.SyncMessagesRequest;
import com.elbedor.android.lib.hub.responses.MessageResponse;
import com.elbedor.android.lib.hub.responses.UserMessagesResponse;
import com.elbedor.android.lib.hub.sync.SyncContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

public class DownSyncUserMessagesCallable extends HubSyncCallable<SyncMessagesRequest, UserMessagesResponse> {
    /**
     * Set by getRequest and written back by onResponse.
     */
    private HubDownsyncTimestamp lastSyncTimestamp;

    public DownSyncUserMessagesCallable(SyncContext syncContext) {
        super(syncContext);
    }

    @Override
    SyncMessagesRequest getRequest(RequestFuture<UserMessagesResponse> future, boolean isRetry, int requestCount) {
        // A first request rereads the stored row, while a retry keeps the cached one so it asks
        // for the same range.
        if(!isRetry || lastSyncTimestamp == null) {
            lastSyncTimestamp = HubDownsyncTimestamp.query(cr, "messages");
        }
        Logger.v("DownSyncUserMessagesCallable.getRequest("+syncContext.getLogToken()+")", "requesting user messages modified since " + lastSyncTimestamp.getTimestamp() + (requestCount > 0 ? ", " + requestCount + " requests so far" : ""));
        return new SyncMessagesRequest(lastSyncTimestamp.getTimestamp(), future, future);
    }

    @Override
    void onResponse(UserMessagesResponse response) {
        List<HubUserMessage> messages = response.getMessages();

        // The sync timestamp is only stored if all messages could be persisted
        int successfullyProcessedMessages = 0;

        if(!messages.isEmpty()) {
            rowsChanged += messages.size();

            Logger.v("DownSyncUserMessagesCallable.onResponse("+syncContext.getLogToken()+")", "adding/updating " + messages.size() + " messages");

            // Existing messages are indexed by id, so deciding between update and fetch costs one
            // lookup per incoming message.
            LongSparseArray<HubUserMessage> localMessages = new LongSparseArray<HubUserMessage>();
            for(HubUserMessage oldMessage : HubUserMessage.query(cr, null, null, null)) {
                localMessages.put(oldMessage.getId(), oldMessage);
                checkCancellation();
            }

            // Looked up once and captured by every background fetch task below.
            final ElbedorHub elbedorHub = ElbedorHub.getInstance(syncContext.getSyncAdapter().getContext());

            List<Future<?>> createMessageFutures = new ArrayList<Future<?>>();
            for(final HubUserMessage hubUserMessage : messages) {
                checkCancellation();

                HubUserMessage localUserMessage = localMessages.get(hubUserMessage.getId());
                // A stored message needs no extra request, so it is merged, persisted and counted
                // right away.
                if(localUserMessage != null) {
                    localUserMessage.updateFrom(hubUserMessage);
                    localUserMessage.persist(cr, syncContext.getNow(), true);
                    addTouchedContentUri(localUserMessage.getContentUri());
                    localUserMessage.persistSyncDate(cr, syncContext.getNow());
                    successfullyProcessedMessages++;
                } else {
                    // A new user message arrives without its message body, so this task asks the
                    // hub for it by the user message id before anything is persisted.
                    Runnable createUserMessageRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // we need to get the contained message object
                            RequestFuture<MessageResponse> messageFuture = RequestFuture.newFuture();
                            elbedorHub.query(new MessageRequest(hubUserMessage.getId(), messageFuture, messageFuture));
                            try {
                                // An interrupt while waiting for the hub reply is swallowed and
                                // get is called again, so only a failed request ends the loop.
                                while(true) {
                                    try {
                                        HubMessage message = messageFuture.get().getMessage();
                                        message.setUserMessage(hubUserMessage);
                                        message.persist(cr, syncContext.getNow(), true);
                                        addTouchedContentUri(message.getContentUri());
                                        addTouchedContentUri(hubUserMessage.getContentUri());
                                        message.persistSyncDate(cr, syncContext.getNow());
                                        hubUserMessage.persistSyncDate(cr, syncContext.getNow());
                                        break;
                                    } catch (InterruptedException e) {
                                    }
                                }
                            } catch (ExecutionException e) {
                                // Rethrowing makes the enclosing FutureTask fail, so the waiting
                                // loop below gets an ExecutionException and does not count this
                                // message.
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    RunnableFuture<?> future = new FutureTask<Object>(createUserMessageRunnable, null);
                    createMessageFutures.add(future);
                    syncContext.getSyncAdapter().getSyncExecutor().execute(future);
                }
            }
            // Futures are awaited in submission order, and each success adds to the updates
            // already counted above.
            for(Future<?> f : createMessageFutures) {
                try {
                    while(true) {
                        try {
                            checkCancellation();
                            f.get(); // waits for the message to be persisted to db
                            successfullyProcessedMessages++;
                            break;
                        } catch (InterruptedException ignored) {
                        }
                    }
                } catch (ExecutionException e) {
                    TrackingManager.getInstance().logException(e);
                    Logger.e("DownSyncUserMessagesCallable.onResponse("+syncContext.getLogToken()+")", "Couldn't process message", e);
                }
            }
        }

        checkCancellation();
        // Example: with 3 messages, 2 updated in place and 1 new whose fetch failed, the count is
        // 2 != 3, so the timestamp stays and all 3 are requested again next sync. An empty
        // response gives 0 == 0, so the timestamp can still advance.
        if(successfullyProcessedMessages == messages.size()) {
            Date timestamp = response.getTimestamp();
            if(isFinished() && timestamp != null) {
                lastSyncTimestamp.setTimestamp(timestamp);
                lastSyncTimestamp.persist(cr, syncContext.getNow(), true);
            }
        } else {
            Logger.e("DownSyncUserMessagesCallable.onResponse("+syncContext.getLogToken()+")", "Didn't store the sync timestamp as not all messages could be persisted");
        }
    }
}
