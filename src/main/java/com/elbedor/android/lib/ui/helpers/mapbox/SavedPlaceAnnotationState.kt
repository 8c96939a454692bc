/*
 * Keeps the set of place annotations shown on the map and reports how it changes on each reload.
 * refresh queries the content resolver, sorts the result by id, merges it against the previous
 * set, and emits Add, Remove and Update changes to a collector before storing the new set. A mutex
 * serializes refreshes, so each diff runs against the set the previous refresh stored.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.ContentResolver
import com.google.common.collect.HashBiMap
import com.mapbox.mapboxsdk.plugins.annotation.Symbol
import com.elbedor.android.lib.common.util.nextOrNull
import com.elbedor.android.lib.hub.entities.PlaceAnnotation
import java.util.SortedSet
import kotlin.math.sign
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SavedPlaceAnnotationState(private val contentResolver: ContentResolver) {

    sealed class Change {
        data class Add(val annotation: PlaceAnnotation) : Change()
        data class Remove(val annotation: PlaceAnnotation) : Change()
        data class Update(val oldAnnotation: PlaceAnnotation, val newAnnotation: PlaceAnnotation) : Change()
    }

    companion object {
        /**
         * Orders by id alone, so two annotations with the same id count as the same set element
         * even if their other fields differ.
         */
        private val PLACE_ANNOTATION_COMPARATOR = Comparator<PlaceAnnotation> { t1, t2 -> compareValues(t1.id, t2.id) }
    }

    private var annotations: SortedSet<PlaceAnnotation> = sortedSetOf(comparator = PLACE_ANNOTATION_COMPARATOR)
    val symbols: HashBiMap<PlaceAnnotation, Symbol> = HashBiMap.create()

    private val mutex = Mutex()

    // Walks the old and new sets (both sorted by id) side by side and emits the differences.
    @OptIn(ExperimentalStdlibApi::class)
    suspend fun refresh(collector: FlowCollector<Change>) = mutex.withLock {
        // distinctBy keeps the first annotation for each id, so the sorted set holds exactly one
        // entry per id.
        val newAnnotations = PlaceAnnotation.queryForDisplayOnMap(contentResolver).distinctBy { it.id }.toSortedSet(comparator = PLACE_ANNOTATION_COMPARATOR)
        val comparator = annotations.comparator()!!
        val oldElements = annotations.iterator()
        val newElements = newAnnotations.iterator()
        var oldElement = oldElements.nextOrNull()
        var newElement = newElements.nextOrNull()
        while (oldElement != null && newElement != null) {
            // For example, old ids [1, 3] against new ids [2, 3] give Remove(1), then Add(2), then
            // a match on id 3.
            when (comparator.compare(oldElement, newElement).sign) {
                -1 -> {
                    collector.emit(Change.Remove(oldElement))
                    oldElement = oldElements.nextOrNull()
                }
                0 -> {
                    // Uses equals, so an Update is emitted only when the ids match but equals
                    // reports a difference.
                    if (oldElement != newElement)
                        collector.emit(Change.Update(oldElement, newElement))
                    oldElement = oldElements.nextOrNull()
                    newElement = newElements.nextOrNull()
                }
                1 -> {
                    collector.emit(Change.Add(newElement))
                    newElement = newElements.nextOrNull()
                }
            }
        }
        // Old ids left over once the new set runs out have no counterpart and are removed.
        while (oldElement != null) {
            collector.emit(Change.Remove(oldElement))
            oldElement = oldElements.nextOrNull()
        }
        while (newElement != null) {
            collector.emit(Change.Add(newElement))
            newElement = newElements.nextOrNull()
        }
        // Replaced only after every change has been emitted, so if the collector throws, the
        // stored set stays unchanged.
        annotations = newAnnotations
    }

}
