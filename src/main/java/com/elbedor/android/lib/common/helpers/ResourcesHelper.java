/*
 * Maps numeric ids to drawable and color resources, and builds map marker icons by tinting the
 * layers of layer-list drawables. Saved-place and search-place icons are built once per key and
 * kept in two 256-entry LRU caches owned by a lazily created singleton. The other builders are
 * static and return a new drawable on every call. A cache miss runs create*Drawable, then a
 * colored star or circle builder, then createColoredLayerDrawable. That last step inflates and
 * mutates the layer list and multiplies a color onto its bottom and middle layers, with
 * getDarkerColor supplying the shaded middle color.
 */
package com.elbedor.android.lib.common.helpers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.LruCache;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.hub.entities.HubList;
import com.elbedor.android.lib.poi.Category;
import com.elbedor.android.lib.poi.offline.OfflineCategory;
import com.elbedor.android.lib.ui.drawables.CrossFadingLayerDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ResourcesHelper {

    /**
     * Created on the first getInstance call and reused after that, so both caches live as long as
     * the process.
     */
    private static ResourcesHelper ourInstance;
    /**
     * LruCache counts each entry as size 1 unless sizeOf is overridden, so this holds up to 256
     * icons and evicts the least recently used one beyond that. Hits depend on equal keys, so two
     * distinct but equal icon ids share one drawable.
     */
    private final LruCache<SavedPlaceIconId, Drawable> savedPlaceDrawableCache = new LruCache<>(256);
    private final LruCache<SearchPlaceIconId, Drawable> searchPlaceDrawableCache = new LruCache<>(256);

    @NonNull
    public static ResourcesHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new ResourcesHelper();
        }
        return ourInstance;
    }

    /**
     * Ids 1 to 10 and 101 to 110 each have their own drawable. Any other value, such as 0, 11 or a
     * negative id, falls back to avatar_255.
     */
    public static int getAvatarResource(int avatarId) {
        switch (avatarId) {
            case 1:
                return R.drawable.avatar_1;
            case 2:
                return R.drawable.avatar_2;
            case 3:
                return R.drawable.avatar_3;
            case 4:
                return R.drawable.avatar_4;
            case 5:
                return R.drawable.avatar_5;
            case 6:
                return R.drawable.avatar_6;
            case 7:
                return R.drawable.avatar_7;
            case 8:
                return R.drawable.avatar_8;
            case 9:
                return R.drawable.avatar_9;
            case 10:
                return R.drawable.avatar_10;
            case 101:
                return R.drawable.avatar_101;
            case 102:
                return R.drawable.avatar_102;
            case 103:
                return R.drawable.avatar_103;
            case 104:
                return R.drawable.avatar_104;
            case 105:
                return R.drawable.avatar_105;
            case 106:
                return R.drawable.avatar_106;
            case 107:
                return R.drawable.avatar_107;
            case 108:
                return R.drawable.avatar_108;
            case 109:
                return R.drawable.avatar_109;
            case 110:
                return R.drawable.avatar_110;
        }
        return R.drawable.avatar_255;
    }

    /**
     * Several category ids share one color; for example 5, 11, 17, 18, 20, 26 and 27 all give the
     * shop color. Unknown ids return 0, which is no valid resource, so callers must check for 0
     * before resolving the color.
     */
    @ColorRes
    public static int getPoiCategoryColor(int categoryId) {
        switch (categoryId) {
            case 19:
            case 9:
                return R.color.color_poi_category_entertainment;
            case 4:
            case 23:
                return R.color.color_poi_category_outdoor;
            case 8:
                return R.color.color_poi_category_college;
            case 7:
            case 12:
            case 13:
                return R.color.color_poi_category_nightlife;
            case 5:
            case 11:
            case 17:
            case 18:
            case 20:
            case 26:
            case 27:
                return R.color.color_poi_category_shop;
            case 24:
            case 2:
            case 25:
                return R.color.color_poi_category_food;
            case 14:
                return R.color.color_poi_category_hotel;
            case 16:
            case 6:
                return R.color.color_poi_category_travel;
            case 1:
            case 15:
            case 20100:
                return R.color.color_poi_category_orientation;
            case 21:
            case 22:
            case 10:
                return R.color.color_poi_category_architecture;
            case 3:
                return R.color.color_poi_category_health;
            case OfflineCategory.OFFLINE_CATEGORY_USER_PIN:
            case OfflineCategory.OFFLINE_CATEGORY_PLACE:
                return R.color.color_poi_category_user_pin;
        }
        return 0;
    }

    /**
     * Lowers only the HSV value component, leaving hue and saturation unchanged, and clamps at 0.
     * For example, value 0.5 becomes about 0.3627, and value 0.1 becomes 0.
     * Color.HSVToColor(float[]) returns an opaque color, so any alpha in the input is dropped.
     */
    @ColorInt
    private static int getDarkerColor(@ColorInt int color) {
        final float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(hsv[2] - 0.13725491f, 0.0f);
        return Color.HSVToColor(hsv);
    }

    /**
     * @param bottomLayerId the resource ID of the bottom layer if there is any (0 for none)
     * @param middleLayerId the resource ID of the middle layer
     */

    @NonNull
    private static LayerDrawable createColoredLayerDrawable(@NonNull final Resources resources, @DrawableRes final int layerDrawableId, @IdRes final int bottomLayerId, @ColorInt final int bottomColor, @IdRes final int middleLayerId, @ColorInt final
    int middleColor) {
        // mutate() gives this drawable its own state, so the color filters set below do not tint
        // other drawables loaded from the same resource. The type check after it throws when the
        // resource is not a layer list.
        final Drawable d = resources.getDrawable(layerDrawableId, null).mutate();
        if (!(d instanceof LayerDrawable)) {
            throw new IllegalStateException("layerDrawableId must be the id of a LayerDrawable");
        }

        final LayerDrawable layerDrawable = (LayerDrawable) d;

        // A layer id that is not found yields null and that layer is simply left untouched.
        // MULTIPLY scales each channel by the given color, so white areas take on the color and
        // dark areas stay dark.
        final Drawable middleL = layerDrawable.findDrawableByLayerId(middleLayerId);
        if (middleL != null) {
            middleL.setColorFilter(middleColor, PorterDuff.Mode.MULTIPLY);
        }

        final Drawable bottomL = layerDrawable.findDrawableByLayerId(bottomLayerId);

        if (bottomL != null) {
            bottomL.setColorFilter(bottomColor, PorterDuff.Mode.MULTIPLY);
        }

        return layerDrawable;
    }

    /**
     * Lookup, creation on a miss and insertion all run under the cache's lock, so one key is never
     * built twice by concurrent callers. Every caller with an equal key gets the same Drawable
     * instance, so changes one holder makes to it, such as bounds or alpha, are seen by all. The
     * resources argument is only used on a miss.
     */
    @MainThread
    @NonNull
    public Drawable getSavedPlaceDrawable(@NonNull final Resources resources, @NonNull final SavedPlaceIconId savedPlaceIconId) {
        synchronized (savedPlaceDrawableCache) {
            Drawable result = savedPlaceDrawableCache.get(savedPlaceIconId);
            if (result == null) {
                result = createSavedPlaceDrawable(resources, savedPlaceIconId);
                savedPlaceDrawableCache.put(savedPlaceIconId, result);
            }
            return result;
        }
    }

    /**
     * Same lookup-or-create pattern as getSavedPlaceDrawable, but on its own cache and building
     * circle icons.
     */
    @MainThread
    @NonNull
    public Drawable getSearchPlaceDrawable(@NonNull final Resources resources, @NonNull final SearchPlaceIconId searchPlaceIconId) {
        synchronized (searchPlaceDrawableCache) {
            Drawable result = searchPlaceDrawableCache.get(searchPlaceIconId);
            if (result == null) {
                result = createSearchPlaceDrawable(resources, searchPlaceIconId);
                searchPlaceDrawableCache.put(searchPlaceIconId, result);
            }
            return result;
        }
    }

    /**
     * Create a drawable that represents the given {@link Category Categories}. A new {@link Drawable}
     * is created, which means it isn't cached/reused.
     *
     * @return a Drawable to represent the given {@link Category Categories}
     */
    @NonNull
    public static Drawable createCrossfadingCategoryDrawable(@NonNull final Resources resources, @NonNull final Collection<Category> categories) {
        final Drawable result;

        // A set drops duplicate icon ids, so categories sharing an icon add only one layer. Layer
        // order follows the HashSet's iteration order, not the order of the input collection.
        Set<Integer> iconResourceIds = new HashSet<>();

        for (Category category : categories) {
            iconResourceIds.add(category.getSavedPlaceCategoryIconDrawableResourceId());
        }

        // An empty collection, or one whose categories give no ids, yields the plain fallback icon
        // and no cross-fade.
        if (iconResourceIds.isEmpty()) {
            result = resources.getDrawable(R.drawable.map_icon_sm_100001, null);
        } else {
            final List<Drawable> drawables = new ArrayList<>(iconResourceIds.size());
            for (int iconResourceId : iconResourceIds) {
                // Each layer is mutated so the cross-fade's changes to it stay local to this
                // drawable.
                final Drawable iconDrawable = resources.getDrawable(iconResourceId, null).mutate();
                drawables.add(iconDrawable);
            }

            final CrossFadingLayerDrawable crossFadingCategoryDrawable = new CrossFadingLayerDrawable(drawables.toArray(new Drawable[0]));
            result = crossFadingCategoryDrawable;
            // A single layer is shown without a transition. With several layers the duration grows
            // with their count; for example, three icons give 3 * 2000 = 6000.
            if (drawables.size() > 1) {
                crossFadingCategoryDrawable.startTransition(drawables.size() * 2000);
            }
        }
        return result;
    }

    /**
     * A topDrawableId of 0 means no top layer, so the star keeps the top layer defined in its
     * layer list. Any other id is resolved and handed to the Drawable overload.
     */
    @Nullable
    public static Drawable createColoredStarWithTopLayerDrawable(@NonNull final Resources resources, @ColorInt final int color, @DrawableRes final int topDrawableId) {
        @Nullable Drawable topDrawable = null;
        if (topDrawableId != 0) {
            topDrawable = resources.getDrawable(topDrawableId, null);
        }
        return createColoredStarWithTopLayerDrawable(resources, color, topDrawable);
    }

    /**
     * Each call inflates and tints a fresh star drawable; nothing here is cached.
     */
    @NonNull
    public static Drawable createColoredStarWithTopLayerDrawable(@NonNull final Resources resources, @ColorInt final int color, @Nullable final Drawable topDrawable) {
        /*
         * The bottom layer of the LayerDrawable is tinted with the given color, the middle layer
         * with a darker shade of it. If a top drawable is given, it replaces the top layer.
         */
        final LayerDrawable layerDrawable = createColoredLayerDrawable(resources, R.drawable.list_map_icon_0, R.id.list_map_icon_bottom_0, color, R.id.list_map_icon_middle_0, getDarkerColor(color));

        // The given top drawable is inserted as it is, without mutate, so it is not copied.
        if (topDrawable != null) {
            layerDrawable.setDrawableByLayerId(R.id.list_map_icon_top_0, topDrawable);
        }

        return layerDrawable;
    }

    /**
     * Same id-to-drawable step as the star variant, with 0 meaning keep the layer list's own top
     * layer.
     */
    @Nullable
    private static Drawable createColoredCircleWithTopLayerDrawable(@NonNull final Resources resources, @ColorInt final int color, @DrawableRes final int topDrawableId) {
        @Nullable Drawable topDrawable = null;
        if (topDrawableId != 0) {
            topDrawable = resources.getDrawable(topDrawableId, null);
        }
        return createColoredCircleWithTopLayerDrawable(resources, color, topDrawable);
    }

    @NonNull
    private static Drawable createColoredCircleWithTopLayerDrawable(@NonNull final Resources resources, @ColorInt final int color, @Nullable final Drawable topDrawable) {
        /*
         * The bottom layer of the LayerDrawable is tinted with the given color, the middle layer
         * stays white. If a top drawable is given, it replaces the top layer.
         */
        final LayerDrawable layerDrawable;
        // Multiplying by white leaves the middle layer's own colors unchanged.
        layerDrawable = createColoredLayerDrawable(resources, R.drawable.category_map_icon, R.id.category_map_icon_bottom, color, R.id.category_map_icon_middle, Color.WHITE);


        if (topDrawable != null) {
            layerDrawable.setDrawableByLayerId(R.id.category_map_icon_top, topDrawable);
        }

        return layerDrawable;
    }

    @NonNull
    private static Drawable createSearchPlaceDrawable(@NonNull final Resources resources, @NonNull final SearchPlaceIconId searchPlaceIconId) {
        // Search icons always use the circle layer list, with both the color and the top icon
        // taken from the key.
        return createColoredCircleWithTopLayerDrawable(resources, searchPlaceIconId.getColor(), searchPlaceIconId.getIcon());
    }

    @NonNull
    private static Drawable createSavedPlaceDrawable(@NonNull final Resources resources, @NonNull SavedPlaceIconId savedPlaceIconId) {
        // Three key kinds are handled. Visited keys get a fixed untinted drawable per icon,
        // unvisited fixed-icon keys get a tinted shape, and unvisited category keys get a tinted
        // star with the category image on top.
        if (savedPlaceIconId instanceof VisitedSavedPlaceIconId) {
            // An icon value not listed in this switch leaves the if-chain and reaches the
            // exception at the end of the method.
            switch (savedPlaceIconId.getIcon()) {
                case ICON_POI_CAT:
                    return resources.getDrawable(R.drawable.list_map_icon_0_visited, null);
                case ICON_STAR:
                    return resources.getDrawable(R.drawable.list_map_icon_1_visited, null);
                case ICON_TRIANGLE:
                    return resources.getDrawable(R.drawable.list_map_icon_2_visited, null);
                case ICON_SQUARE:
                    return resources.getDrawable(R.drawable.list_map_icon_3_visited, null);
                case ICON_PENTAGON:
                    return resources.getDrawable(R.drawable.list_map_icon_4_visited, null);
                case ICON_CIRCLE:
                    return resources.getDrawable(R.drawable.list_map_icon_5_visited, null);
                case ICON_HOUSE:
                    return resources.getDrawable(R.drawable.list_map_icon_6_visited, null);
                case ICON_COOK:
                    return resources.getDrawable(R.drawable.list_map_icon_7_visited, null);
                case ICON_SHOPPING_CART:
                    return resources.getDrawable(R.drawable.list_map_icon_8_visited, null);
                case ICON_SIGHTS:
                    return resources.getDrawable(R.drawable.list_map_icon_9_visited, null);
                case ICON_MUSIC:
                    return resources.getDrawable(R.drawable.list_map_icon_10_visited, null);
            }
        } else if (savedPlaceIconId instanceof UnvisitedFixedIconSavedPlaceIconId) {
            // The color is read once and used for every shape below. Each icon N uses
            // list_map_icon_N with its bottom_N layer set to the color and its middle_N layer set
            // to the darker shade.
            final @ColorInt int color = ((UnvisitedFixedIconSavedPlaceIconId) savedPlaceIconId).getColor();
            switch (savedPlaceIconId.getIcon()) {
                case ICON_POI_CAT:
                    // Category icons are drawn only through UnvisitedCategorySavedPlaceIconId, so
                    // this key kind rejects ICON_POI_CAT.
                    throw new IllegalStateException("UnvisitedFixedIconSavedPlaceIconId cannot have ICON_POI_CAT");
                case ICON_STAR:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_1, R.id.list_map_icon_bottom_1, color, R.id.list_map_icon_middle_1, getDarkerColor(color));
                case ICON_TRIANGLE:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_2, R.id.list_map_icon_bottom_2, color, R.id.list_map_icon_middle_2, getDarkerColor(color));
                case ICON_SQUARE:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_3, R.id.list_map_icon_bottom_3, color, R.id.list_map_icon_middle_3, getDarkerColor(color));
                case ICON_PENTAGON:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_4, R.id.list_map_icon_bottom_4, color, R.id.list_map_icon_middle_4, getDarkerColor(color));
                case ICON_CIRCLE:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_5, R.id.list_map_icon_bottom_5, color, R.id.list_map_icon_middle_5, getDarkerColor(color));
                case ICON_HOUSE:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_6, R.id.list_map_icon_bottom_6, color, R.id.list_map_icon_middle_6, getDarkerColor(color));
                case ICON_COOK:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_7, R.id.list_map_icon_bottom_7, color, R.id.list_map_icon_middle_7, getDarkerColor(color));
                case ICON_SHOPPING_CART:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_8, R.id.list_map_icon_bottom_8, color, R.id.list_map_icon_middle_8, getDarkerColor(color));
                case ICON_SIGHTS:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_9, R.id.list_map_icon_bottom_9, color, R.id.list_map_icon_middle_9, getDarkerColor(color));
                case ICON_MUSIC:
                    return createColoredLayerDrawable(resources, R.drawable.list_map_icon_10, R.id.list_map_icon_bottom_10, color, R.id.list_map_icon_middle_10, getDarkerColor(color));
            }
        } else if (savedPlaceIconId instanceof UnvisitedCategorySavedPlaceIconId) {
            // This key kind must carry ICON_POI_CAT, because its icon comes from the category
            // image rather than a fixed shape.
            if (savedPlaceIconId.getIcon() != HubList.HubListIcon.ICON_POI_CAT) {
                throw new IllegalStateException("UnvisitedCategorySavedPlaceIconId must have ICON_POI_CAT");
            }
            final UnvisitedCategorySavedPlaceIconId unvisitedCategorySavedPlaceIconId = (UnvisitedCategorySavedPlaceIconId) savedPlaceIconId;
            final @ColorInt int color = unvisitedCategorySavedPlaceIconId.getColor();

            return createColoredStarWithTopLayerDrawable(resources, color, unvisitedCategorySavedPlaceIconId.getCategoryDrawableId());
        }

        // Reached for any other SavedPlaceIconId subclass and for icon values the switches above
        // do not return for.
        throw new IllegalStateException("Encountered unknown class of savedPlaceIconId: " + savedPlaceIconId);
    }

    /**
     * Resolves a drawable by its name within the app's own package, falling back to
     * defaultResourceId when the lookup fails. Both requireNonNull calls throw a
     * NullPointerException carrying the given message.
     */
    public static int getDrawableResource(@NonNull Context context, @NonNull String resourceName, @DrawableRes int defaultResourceId) {
        Objects.requireNonNull(context, "Context cannot be null");
        Objects.requireNonNull(resourceName, "Name cannot be null");

        // getIdentifier returns 0 when no drawable with that name exists in the app's package;
        // that 0 is what selects the default below.
        int resourceId = context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());

        if (resourceId != 0) {
            return resourceId;
        }

        return defaultResourceId;
    }
}
