package com.elbedor.android.lib.hub;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Loads images by URL through the hub's request queue (with a memory cache), and builds the Elbedor image
 * service URLs for hub image ids and for the cover images of places.
 */
public class ElbedorImageLoader extends ImageLoader {

    /**
     * The sizes the image service scales images to.
     */
    public enum Size {
        THUMB("160x120"),
        SMALL("320x240"),
        LARGE("640x480");

        private final String dimensions;

        Size(String dimensions) {
            this.dimensions = dimensions;
        }
    }

    private static ElbedorImageLoader instance;

    private final ElbedorHub hub;

    /**
     * @return the image loader, or null if the hub does not exist yet
     */
    public static synchronized ElbedorImageLoader getInstance() {
        if (instance == null) {
            ElbedorHub hub = ElbedorHub.getInstance();
            if (hub != null) {
                instance = new ElbedorImageLoader(hub, hub.getRequestQueue());
            }
        }
        return instance;
    }

    private ElbedorImageLoader(ElbedorHub hub, RequestQueue queue) {
        super(queue, new BitmapCache());
        this.hub = hub;
    }

    private String buildImageServiceUrl(String path, Size size, boolean crop) {
        Uri.Builder builder = hub.getUri(ElbedorHub.Service.IMAGE, path).buildUpon();
        if (size != null) {
            builder.appendPath(size.dimensions);
            if (crop) {
                builder.appendQueryParameter("returnCrop", "yes");
            }
        }
        return builder.build().toString();
    }

    /**
     * @param size the size, or null for the original image
     * @param crop true to crop the image to the size's aspect ratio
     */
    private String buildBitmapUrlForImageId(long imageId, Size size, boolean crop) {
        return buildImageServiceUrl("image/" + imageId, size, crop);
    }

    /**
     * @param size the size, or null for the original image
     * @param crop true to crop the image to the size's aspect ratio
     */
    public String buildBitmapUrlForUniqueId(long uniqueId, Size size, boolean crop) {
        return buildImageServiceUrl("poi/" + uniqueId + "/image/cover", size, crop);
    }

    /**
     * Loads a hub image (lists, tags) by its image id.
     */
    public ImageContainer getImage(long imageId, Size size, boolean crop, ImageListener listener) {
        return get(buildBitmapUrlForImageId(imageId, size, crop), listener);
    }

    /**
     * Loads the cover image of the place with the given unique id.
     */
    public ImageContainer getCoverImage(long uniqueId, Size size, boolean crop, ImageListener listener) {
        return get(buildBitmapUrlForUniqueId(uniqueId, size, crop), listener);
    }

    private static class BitmapCache extends LruCache<String, Bitmap> implements ImageCache {

        BitmapCache() {
            // an eighth of the available memory, in KB
            super((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount() / 1024;
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
