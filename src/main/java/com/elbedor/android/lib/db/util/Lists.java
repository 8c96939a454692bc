package com.elbedor.android.lib.db.util;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Helpers for creating lists.
 */
public class Lists {

    private Lists() {
    }

    /**
     * Creates a mutable {@link ArrayList} holding the given elements.
     */
    @SafeVarargs
    public static <E> ArrayList<E> newArrayList(E... elements) {
        ArrayList<E> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
