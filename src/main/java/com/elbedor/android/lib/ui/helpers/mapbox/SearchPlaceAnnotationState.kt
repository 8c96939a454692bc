package com.elbedor.android.lib.ui.helpers.mapbox

import com.google.common.collect.HashBiMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.common.util.nextOrNull
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.SortedSet
import kotlin.math.sign

class SearchPlaceAnnotationState {
    companion object {
        /**
         * Ordering and identity use uniqueId only, so the sorted sets treat same-id annotations as
         * one element.
         */
        private val PLACE_ANNOTATION_COMPARATOR = Comparator<SearchPlaceAnnotation> { lhs, rhs ->
            compareValues(lhs.annotation.uniqueId, rhs.annotation.uniqueId)
        }
    }

    sealed class Change {
        object Clear : Change()
        data class Add(val annotation: SearchPlaceAnnotation) : Change()
        data class Remove(val annotation: SearchPlaceAnnotation) : Change()
        data class Update(
                val oldAnnotation: SearchPlaceAnnotation,
                val newAnnotation: SearchPlaceAnnotation
        ) : Change()
    }

    private var annotations: SortedSet<SearchPlaceAnnotation> = sortedSetOf(PLACE_ANNOTATION_COMPARATOR)

    val symbols: HashBiMap<SearchPlaceAnnotation, Symbol> = HashBiMap.create<SearchPlaceAnnotation, Symbol>()

    /**
     * Serialises refresh calls so two diffs never run against the same old set at once.
     */
    private val mutex = Mutex()

    /**
     * Set new annotations.
     *
     * This method implements an insanely stupid version of changeset calculation. It iterates over
     * the old and the new elements at the same time in an ordered fashion. Once it found a joint
     * element, it will update the annotation if it changed. Elements in old annotations that are not
     * present in new annotations will be removed. Elements in new annotations that are not present in
     * old annotations will be added. The complexity should be linear.
     */
    suspend fun FlowCollector<Change>.refresh(
            invocation: SearchPlaceAnnotationInvocation
    ) = mutex.withLock {
        // distinctBy keeps the first annotation per uniqueId, so later duplicates in the input are
        // dropped.
        val newAnnotations = invocation
                .annotations
                .map { SearchPlaceAnnotation(invocation.mapId, it) }
                .distinctBy { it.annotation.uniqueId }
                .toSortedSet(PLACE_ANNOTATION_COMPARATOR)

        // An empty input emits a single Clear instead of one Remove per old element.
        if (newAnnotations.isEmpty()) {
            emit(Change.Clear)
        }
        else {
            val comparator = annotations.comparator()
            val oldIterator = annotations.iterator()
            val newIterator = newAnnotations.iterator()

            var oldAnnotation = oldIterator.nextOrNull()
            var newAnnotation = newIterator.nextOrNull()

            // This is a merge walk over two sets sorted by the same comparator. Example: old {a,
            // b} and new {b, c} emit Remove a, then Update b only if it changed, then Add c.
            while (oldAnnotation != null && newAnnotation != null) {
                val compare = comparator.compare(oldAnnotation, newAnnotation).sign

                when {
                    // The old id sorts before the current new one, so it cannot appear later in
                    // the new set.
                    compare < 0 -> {
                        emit(Change.Remove(oldAnnotation))
                        oldAnnotation = oldIterator.nextOrNull()
                    }
                    compare == 0 -> {
                        // Same uniqueId but not equal, so some other field such as mapId changed.
                        if (oldAnnotation != newAnnotation) {
                            emit(Change.Update(oldAnnotation, newAnnotation))
                        }
                        oldAnnotation = oldIterator.nextOrNull()
                        newAnnotation = newIterator.nextOrNull()
                    }
                    else -> {
                        emit(Change.Add(newAnnotation))
                        newAnnotation = newIterator.nextOrNull()
                    }
                }
            }

            // The new set is used up, so the remaining old elements are removed.
            while (oldAnnotation != null) {
                emit(Change.Remove(oldAnnotation))
                oldAnnotation = oldIterator.nextOrNull()
            }

            while (newAnnotation != null) {
                emit(Change.Add(newAnnotation))
                newAnnotation = newIterator.nextOrNull()
            }
        }

        // This runs only after every change has been emitted. If emit throws, the old set is kept
        // and the next refresh diffs against it.
        annotations = newAnnotations
    }
}
