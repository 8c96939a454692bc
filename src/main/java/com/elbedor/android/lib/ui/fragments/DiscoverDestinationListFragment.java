/*
 * Shows the messages carrying one destination tag as a list that keeps loading as it scrolls,
 * under a collapsing header with the tag's name and image. The tag id arrives through the argument
 * bundle built by newInstance or getArguments(long) and is read in onCreate before onCreateView
 * uses it. The first page is fetched on a pool thread that blocks on a Volley RequestFuture, and
 * later pages are fetched the same way when scrolling nears the end. messagesResponse holds the
 * last page received, which supplies the next page's parameters. fetchInProgress keeps a scroll
 * from starting a fetch while another is pending.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.MessagesRequest;
import com.elbedor.android.lib.hub.responses.MessagesResponse;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverMessagesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DiscoverDestinationListFragment extends DiscoverMessagesFragment implements DiscoverAdapter.OnDiscoverClickListener {
    private static final String EXTRA_TAG_ID = "EXTRA_TAG_ID";

    /**
     * Last page received. It is null before the first response, after a failed fetch, or when a
     * page has no message list; while null, scrolling requests nothing.
     */
    private MessagesResponse messagesResponse;
    private LinearLayoutManager linearLayoutManager;
    private long tagId;
    /**
     * Set on the main thread when a fetch starts and cleared in that fetch's onPostExecute.
     */
    private boolean fetchInProgress = false;

    public DiscoverDestinationListFragment() {
        super();
    }

    /**
     * onCreate reads the tag id from the arguments, so the fragment must be created with this
     * bundle.
     */
    public static DiscoverDestinationListFragment newInstance(long tagId) {
        DiscoverDestinationListFragment discoverDestinationListFragment = new DiscoverDestinationListFragment();
        Bundle args = getArguments(tagId);
        discoverDestinationListFragment.setArguments(args);
        return discoverDestinationListFragment;
    }

    /**
     * Takes a long, so it overloads rather than overrides Fragment.getArguments().
     */
    public static Bundle getArguments(long tagId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_TAG_ID, tagId);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Activity activity = getLifecycleActivity();
        if (activity != null) {
            // Looked up by local id and may be null; in that case neither the title nor the header
            // image is set.
            HubTag tag = HubTag.queryByLocalId(activity.getContentResolver(), tagId);
            Long imageId = tag != null ? tag.getImageId() : null;
            // init UI
            View view = inflater.inflate(R.layout.fragment_discover_destination_list, container, false);
            CollapsingToolbarLayout ctlProductImage = (CollapsingToolbarLayout) view.findViewById(R.id.ctl_destinationtag);
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_discover_message_list);

            // Starts with an empty message list, which the first fetch fills in.
            discoverAdapter = new DiscoverAdapter(
                    activity,
                    ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdDestination(),
                    new ArrayList<>(),
                    initTagList(activity),
                    true,
                    true,
                    this);
            linearLayoutManager = new LinearLayoutManager(activity);
            recyclerView.setAdapter(discoverAdapter);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.addOnScrollListener(new ScrollListener());
            if (tag != null) {
                ctlProductImage.setTitle(tag.getName());
            }
            if (imageId != null) {
                final ImageView ivHeaderImage = (ImageView) view.findViewById(R.id.iv_destinationtag_headerimage);
                // The header image loads asynchronously. A callback with a null bitmap, such as an
                // immediate one before the image is available, is skipped.
                ElbedorImageLoader.getInstance().getImage(imageId, ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap image = response.getBitmap();
                        if (image != null) {
                            ivHeaderImage.setImageBitmap(image);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.d("DiscoverDestinationListFragment.onBindViewHolder.onErrorResponse", error);
                    }
                });
            }
            // init and fetch data
            new AsyncTask<Void, Void, MessagesResponse>() {
                @Override
                protected MessagesResponse doInBackground(Void... params) {
                    // The future serves as both the success and the error listener, so get()
                    // returns the parsed response or throws ExecutionException for a request
                    // error.
                    RequestFuture<MessagesResponse> future = RequestFuture.newFuture();

                    ElbedorHub hubAccess = ElbedorHub.getInstance(activity);

                    MessagesRequest messagesRequest;
                    String preferredLang = DeviceHelper.getCurrentLanguage().getUiLang();
                    // English and German are requested alone. Any other UI language, for example
                    // "fr", is requested as {"fr", "en"}.
                    switch (preferredLang) {
                        case "en":
                        case "de":
                            messagesRequest = new MessagesRequest(tagId, preferredLang, future, future);
                            break;
                        default:
                            messagesRequest = new MessagesRequest(tagId, new String[]{preferredLang, "en"}, future, future);
                            break;
                    }
                    // Paging stays with this fragment: each later page is requested on scroll from
                    // the stored response.
                    messagesRequest.setHandlePagingInternally(false);
                    hubAccess.query(messagesRequest);

                    try {
                        // Blocks this worker thread until the request finishes. An interrupt does
                        // not end the wait; only a response or a request error does.
                        while (true) {
                            try {
                                return future.get();
                            } catch (InterruptedException e) {
                                // keep waiting for the response
                            }
                        }
                    } catch (ExecutionException e) {
                        // A failed request yields null, which leaves messagesResponse null and so
                        // disables scroll paging.
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(MessagesResponse response) {
                    // Runs on the main thread, so the fields and the adapter are updated on the
                    // same thread the scroll listener reads them from.
                    messagesResponse = response;
                    if (response != null) {
                        List<HubMessage> messagesList = response.getMessages();
                        if (messagesList != null) {
                            ContentResolver cr = activity.getContentResolver();
                            for (HubMessage message : messagesList) {
                                message.loadFromDb(cr);
                            }
                            discoverAdapter.setMessages(messagesList);
                            discoverAdapter.notifyDataSetChanged();
                        } else {
                            // A response without a message list stops paging, just like a failed
                            // one.
                            messagesResponse = null;
                        }
                    }
                    fetchInProgress = false;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // Set after the task is queued. onPostExecute runs later on this same main thread, so
            // it cannot clear the flag before this line.
            fetchInProgress = true;

            return view;
        } else {
            // Without an activity, no view is created.
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null unless arguments were set, so this needs a fragment built by
        // newInstance or given the bundle from getArguments(long).
        tagId = getArguments().getLong(EXTRA_TAG_ID);
    }


    @Override
    public void onItemClick(int position) {
        // "destination_screen" tells the superclass helpers which screen the action came from.
        openMessage(position, false, "destination_screen");
    }

    @Override
    public void onBookmarkClick(int position) {
        bookmarkMessage(position, HubMessage.MessageTrigger.BROWSE_BY_DESTINATION, "destination_screen");
    }

    /**
     * Delete clicks are ignored on this screen.
     */
    @Override
    public void onDeleteClick(int position) {
    }

    /**
     * Requests the next page once the last visible row is within ten rows of the end of the list.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrolled (RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (!fetchInProgress && messagesResponse != null) {
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // For example, with 40 items the fetch starts when row 31 is the last visible one
                // (31 + 10 > 40).
                if (lastVisibleItem + 10 > totalItemCount) {
                    fetchSubsequentMessages(messagesResponse);
                    fetchInProgress = true;
                }
            }
        }

        private void fetchSubsequentMessages(final MessagesResponse messagesResponse) {
            // No next-page parameters means the last page was reached, so nothing is requested.
            if (messagesResponse.getNextPageGetParams() != null) {
                new AsyncTask<Void, Void, MessagesResponse>() {
                    @Override
                    protected MessagesResponse doInBackground(Void... params) {
                        RequestFuture<MessagesResponse> future = RequestFuture.newFuture();
                        // The activity is read on the worker thread. If the fragment is detached
                        // by then, the task returns null, which ends paging.
                        Activity lifecycleActivity = getLifecycleActivity();
                        if (lifecycleActivity != null) {
                            ElbedorHub hubAccess = ElbedorHub.getInstance(lifecycleActivity);

                            // This request is built from the previous response rather than from
                            // the tag id and language.
                            MessagesRequest messagesRequest = new MessagesRequest(messagesResponse, future, future);
                            messagesRequest.setHandlePagingInternally(false);

                            hubAccess.query(messagesRequest);

                            try {
                                while (true) {
                                    try {
                                        return future.get();
                                    } catch (InterruptedException e) {
                                        // keep waiting for the response
                                    }
                                }
                            } catch (ExecutionException e) {
                                return null;
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(MessagesResponse messagesResponse) {
                        // Replaces the stored page so the next scroll uses this page's next-page
                        // parameters; a null value stops paging.
                        DiscoverDestinationListFragment.this.messagesResponse = messagesResponse;
                        if (messagesResponse != null) {
                            ArrayList<HubMessage> messagesList = messagesResponse.getMessages();
                            if (messagesList != null) {
                                // If the activity is gone, this page's messages are not shown,
                                // although messagesResponse has already advanced.
                                Activity lifecycleActivity = getLifecycleActivity();
                                if (lifecycleActivity != null) {
                                    ContentResolver cr = lifecycleActivity.getContentResolver();
                                    for (HubMessage msg : messagesList) {
                                        msg.loadFromDb(cr);
                                    }
                                    // Appended rather than set, as on the first page, so rows
                                    // already shown keep their positions.
                                    discoverAdapter.addMessages(messagesList);
                                    discoverAdapter.notifyDataSetChanged();
                                }
                            } else {
                                DiscoverDestinationListFragment.this.messagesResponse = null;
                            }
                        }
                        fetchInProgress = false;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
