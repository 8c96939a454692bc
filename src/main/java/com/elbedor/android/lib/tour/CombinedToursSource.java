/*
 * Loads tours from two providers at once, GetYourGuide and Viator, and hands one merged list to a
 * single Listener. The Builder picks a location-id request or a bounding-box request for each
 * provider, and the built source keeps these as the current page. load(Listener) clears the
 * per-page results and sends every present request through ElbedorHub. Each of the four callbacks
 * stores its response or error, clears its in-progress flag and calls deliverResultIfFinished,
 * which reports only once both flags are clear. loadNextPage swaps each request for its next-page
 * request and loads again, and hasNextPage stays true as long as either request remains.
 */
package com.elbedor.android.lib.tour;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elbedor.android.lib.common.exceptions.MultiException;
import com.elbedor.android.lib.common.helpers.ToursHelper;
import com.elbedor.android.lib.common.search.exceptions.EmptySearchResultException;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.tour.entities.Tour;
import com.elbedor.android.lib.tour.entities.gyg.GyGTour;
import com.elbedor.android.lib.tour.entities.viator.ViatorLocation;
import com.elbedor.android.lib.tour.entities.viator.ViatorProduct;
import com.elbedor.android.lib.tour.gyg.requests.GetYourGuideRequest;
import com.elbedor.android.lib.tour.gyg.requests.GyGToursForLocationRequest;
import com.elbedor.android.lib.tour.gyg.requests.GyGToursRequest;
import com.elbedor.android.lib.tour.gyg.responses.GyGToursReponse;
import com.elbedor.android.lib.tour.viator.requests.ViatorProductSearchRequest;
import com.elbedor.android.lib.tour.viator.requests.ViatorRequest;
import com.elbedor.android.lib.tour.viator.responses.ViatorProductsResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CombinedToursSource {
    /**
     * Per-provider request limit that the Builder applies unless setPageSizePerSource overrides
     * it.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Request for the current GetYourGuide page. It is null when no GyG query was built, when a
     * page failed and no tours came back, or when getNextPageRequest returned null.
     */
    private GetYourGuideRequest<? extends GetYourGuideRequest, ? extends GyGToursReponse> gygRequest;
    private ViatorRequest<? extends ViatorRequest, ? extends ViatorProductsResponse> viatorRequest;
    /**
     * Outcome of the current page, cleared by load() before each fetch. deliverResultIfFinished
     * reads these to choose between delivering tours, reporting an error or reporting an empty
     * result.
     */
    private GyGToursReponse gygResponse;
    private VolleyError gygError;
    private ViatorProductsResponse viatorResponse;
    private VolleyError viatorError;

    /**
     * Set once by load(Listener). A non-null value also marks that loading has started, which
     * load(Listener) and loadNextPage both check.
     */
    private Listener listener = null;
    /**
     * True from load() until deliverResultIfFinished passes its pending check. While it is set,
     * loadNextPage refuses to advance the requests, so pages cannot be advanced twice before the
     * current one reports.
     */
    private boolean loadInProgress = false;
    /**
     * Set just before each hub query and cleared by that provider's success or error callback.
     * Both flags must be false before results are delivered.
     */
    private boolean gygRequestInProgress;
    private boolean viatorRequestInProgress;
    /**
     * Becomes true after the first page that had a tour list from either source. It decides
     * whether a later page with nothing reports an empty list or an EmptySearchResultException.
     */
    private boolean didDeliverResults;

    /**
     * Each callback stores its outcome before clearing the flag, so the stored response or error
     * is in place when deliverResultIfFinished runs for the last pending provider.
     */
    private final Response.Listener<GyGToursReponse> gygListener = new Response.Listener<GyGToursReponse>() {
        @Override
        public void onResponse(GyGToursReponse response) {
            gygResponse = response;
            gygRequestInProgress = false;
            deliverResultIfFinished();
        }
    };
    private final Response.ErrorListener gygErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            gygError = error;
            gygRequestInProgress = false;
            deliverResultIfFinished();
        }
    };
    private final Response.Listener<ViatorProductsResponse> viatorListener = new Response.Listener<ViatorProductsResponse>() {
        @Override
        public void onResponse(ViatorProductsResponse response) {
            viatorResponse = response;
            viatorRequestInProgress = false;
            deliverResultIfFinished();
        }
    };
    private final Response.ErrorListener viatorErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            viatorError = error;
            viatorRequestInProgress = false;
            deliverResultIfFinished();
        }
    };


    private CombinedToursSource() {
    }

    /**
     * Returns early while either provider is pending, so only the callback that finishes last in a
     * page gets past this check and reaches the listener.
     */
    private void deliverResultIfFinished() {
        if (gygRequestInProgress || viatorRequestInProgress) {
            return;
        }

        // Cleared even when there is no listener, so that loadNextPage can proceed afterwards.
        loadInProgress = false;
        if (listener != null) {
            List<GyGTour> gygTours = gygResponse != null ? gygResponse.getTours() : null;
            List<ViatorProduct> viatorTours = viatorResponse != null ? viatorResponse.getTours() : null;
            // Tour lists win over errors. If one provider failed and the other returned a list,
            // that list is delivered and the failure is not reported.
            if (gygTours != null || viatorTours != null) {
                if (gygTours != null && viatorTours != null) {
                    // combine both lists by alternating objects from both sources
                    List<Tour> combinedTours = new ArrayList<>();
                    Iterator<GyGTour> gygIt = gygTours.iterator();
                    Iterator<ViatorProduct> viatorIt = viatorTours.iterator();
                    // Takes one tour from each iterator per round until both are drained. GyG [g1,
                    // g2, g3] with Viator [v1] gives g1, v1, g2, g3.
                    for (; ; ) {
                        Tour gygTour = gygIt.hasNext() ? gygIt.next() : null;
                        Tour viatorTour = viatorIt.hasNext() ? viatorIt.next() : null;
                        if (gygTour == null && viatorTour == null) {
                            break;
                        }
                        if (gygTour != null) {
                            combinedTours.add(gygTour);
                        }
                        if (viatorTour != null) {
                            combinedTours.add(viatorTour);
                        }
                    }
                    listener.onResponse(combinedTours);

                } else if (gygTours != null) {
                    listener.onResponse(gygTours);

                } else {
                    listener.onResponse(viatorTours);
                }

                didDeliverResults = true;
            } else {
                // Neither source produced a list. Failed requests are dropped so hasNextPage and
                // loadNextPage stop using them, and both errors, either of which may be null, go
                // into one MultiException.
                if (gygError != null || viatorError != null) {
                    if (gygError != null) {
                        gygRequest = null;
                    }
                    if (viatorError != null) {
                        viatorRequest = null;
                    }

                    listener.onError(new MultiException("Couldn't load any Tours", gygError, viatorError));
                } else {
                    // Nothing came back and nothing failed, which includes the case where no
                    // requests are left. After earlier pages this is delivered as an empty list;
                    // on a first load it is reported as an empty search.
                    if (didDeliverResults) {
                        listener.onResponse(new ArrayList<Tour>());
                    } else {
                        listener.onError(new EmptySearchResultException(null));
                    }
                }
            }
        }
    }

    /**
     * Clears the previous page's outcome first, so responses or errors from the last page cannot
     * be delivered again. With no requests at all it reports at once through
     * deliverResultIfFinished and returns false; otherwise it returns true.
     */
    private boolean load() {
        gygResponse = null;
        gygError = null;
        viatorResponse = null;
        viatorError = null;
        loadInProgress = true;

        if (gygRequest == null && viatorRequest == null) {
            deliverResultIfFinished();
            return false;
        }

        // Queries go out only when the hub instance exists, and the method returns true either
        // way.
        final ElbedorHub hub = ElbedorHub.getInstance();
        if (hub != null) {
            if (gygRequest != null) {
                gygRequestInProgress = true;
                hub.query(gygRequest);
            }
            if (viatorRequest != null) {
                viatorRequestInProgress = true;
                hub.query(viatorRequest);
            }
        }
        return true;
    }

    /**
     * Can be called only once per source, because a second call finds listener already set and
     * throws IllegalStateException. Returns false when the Builder built no request for either
     * provider.
     */
    public synchronized boolean load(Listener listener) {
        if (this.listener != null) {
            throw new IllegalStateException("CombinedTourSource has already loaded");
        }

        this.listener = listener;
        return load();
    }

    /**
     * True while at least one provider still has a request. A provider's request becomes null when
     * it failed on a page with no tours or had no next-page request.
     */
    public synchronized boolean hasNextPage() {
        return gygRequest != null || viatorRequest != null;
    }

    /**
     * Must follow load(Listener). While a page is still loading it returns false and does nothing;
     * otherwise each remaining request is replaced by its next-page request before load() runs.
     */
    public synchronized boolean loadNextPage() {
        if (listener == null) {
            throw new IllegalStateException("CombinedTourSource has hast not yet started loading");
        }

        if (loadInProgress) {
            return false;
        }

        gygRequest = gygRequest != null ? gygRequest.getNextPageRequest() : null;
        viatorRequest = viatorRequest != null ? viatorRequest.getNextPageRequest() : null;
        return load();
    }


    /**
     * Each provider is configured on its own. A location id for that provider takes priority over
     * the bounding box, and with neither set that provider gets no request.
     */
    public static class Builder {
        private int pageSize = DEFAULT_PAGE_SIZE;
        private BoundingBox boundingBox;
        private Long gygLocationId;
        private Long viatorLocationId;


        public Builder setPageSizePerSource(int pageSize) {
            this.pageSize = pageSize;
            return this;
        }

        public Builder setBoundingBox(BoundingBox boundingBox) {
            this.boundingBox = boundingBox;
            return this;
        }

        /**
         * Boxed into a Long so that null can mean the id was never set.
         */
        public Builder setGetYourGuideLocationId(long gygLocationId) {
            this.gygLocationId = gygLocationId;
            return this;
        }

        public Builder setViatorLocationId(long viatorLocationId) {
            this.viatorLocationId = viatorLocationId;
            return this;
        }


        public CombinedToursSource build() {
            final CombinedToursSource source = new CombinedToursSource();

            if (gygLocationId != null) {
                source.gygRequest = new GyGToursForLocationRequest(gygLocationId, source.gygListener, source.gygErrorListener).setLimit(pageSize);
            } else if (boundingBox != null) {
                // Searches around the box centre with a radius equal to the centre-to-NE distance
                // from distanceToMeters divided by 1000, so 4500 gives 4.5.
                source.gygRequest = new GyGToursRequest(boundingBox.getCenter(), (float) (boundingBox.getCenter().distanceToMeters(boundingBox.getNE()) / 1000.0), source.gygListener, source.gygErrorListener).setLimit(pageSize);
            }

            if (viatorLocationId != null) {
                source.viatorRequest = new ViatorProductSearchRequest(viatorLocationId, source.viatorListener, source.viatorErrorListener).setLimit(pageSize);
            } else if (boundingBox != null) {
                // Viator is queried by destination id, so a box yields a Viator request only when
                // ToursHelper maps it to a location.
                final ViatorLocation location = ToursHelper.getViatorLocationForBox(boundingBox);
                if (location != null) {
                    source.viatorRequest = new ViatorProductSearchRequest(location.getDestinationId(), source.viatorListener, source.viatorErrorListener).setLimit(pageSize);
                }
            }

            return source;
        }
    }


    /**
     * Receives one outcome per load or loadNextPage: either a tour list, which may be empty, or a
     * Throwable such as MultiException or EmptySearchResultException.
     */
    public interface Listener {

        void onResponse(List<? extends Tour> tours);

        void onError(Throwable e);
    }
}
