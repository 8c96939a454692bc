package com.elbedor.android.lib.common.util

import java.util.Comparator
import java.util.SortedSet

/**
 * Null marks the end of the iterator for the merge loops below.
 */
fun <T> Iterator<T>.nextOrNull(): T? {
    return if (hasNext()) next() else null
}

/**
 * Performs a symmetric difference operation between two sorted [SortedSet] objects.
 *
 * For added elements in the [other] set see [onAdd]. For elements which have the same comparison value in
 * both sets but are not equal, see [onChange]. Finally, elements that were missing in the [other] set
 * are handled by [onRemove]. Whenever an object is referenced by a function parameter
 * in this method, it is guaranteed to have been the object stored in the [SortedSet] being compared.
 *
 * @param other another set instance related to [this] to take into consideration for the
 * symmetric difference calculation.
 * @param onAdd handles added elements.
 * @param onChange handles changed elements.
 * @param onRemove handles removed elements.
 * @param comparator needed, if you want to override the normal comparison rule of objects.
 */
inline fun <T> SortedSet<T>.symmetricDifferenceTo(
        other: SortedSet<T>,
        onAdd: (item: T) -> Unit,
        onChange: (thisItem: T, otherItem: T) -> Unit,
        onRemove: (item: T) -> Unit,
        comparator: Comparator<in T> = this.comparator()
                ?: Comparator<T> { a, b -> @Suppress("UNCHECKED_CAST") (a as Comparable<T>).compareTo(b) }
) {
    // This walks both sets in ascending order, so each element is visited once. Both sets must be
    // ordered by the same comparator that is used here, or the results are wrong. The default is
    // this set's comparator, else natural order.
    val thisIt = iterator()
    var thisElement = thisIt.nextOrNull()
    val otherIt = other.iterator()
    var otherElement = otherIt.nextOrNull()

    @Suppress("LoopToCallChain")
    while (true) {
        // Loop logic:
        // Selects min element(s) to compare and "remove" processed elements
        // from the respective sets
        if (thisElement != null) {
            if (otherElement != null) {
                // Example: this {1, 3} and other {2, 3}. First 1 < 2 calls onRemove(1), then 3 > 2
                // calls onAdd(2), then 3 against 3 is checked for equality.
                val comparisonResult = comparator.compare(thisElement, otherElement)
                when {
                    comparisonResult < 0 -> {
                        // this-element is missing in the "other" set.
                        onRemove(thisElement)
                        // For getting next unique element from this set
                        thisElement = thisIt.nextOrNull()
                    }
                    comparisonResult > 0 -> {
                        // other-element is missing in the "this" set.
                        onAdd(otherElement)
                        // For getting next unique element from other set
                        otherElement = otherIt.nextOrNull()
                    }
                    else -> {
                        // both elements compare as the same
                        // If they are not equal, consider the thing as changed
                        if (thisElement != otherElement) {
                            onChange(thisElement, otherElement)
                        }
                        thisElement = thisIt.nextOrNull()
                        otherElement = otherIt.nextOrNull()
                    }
                }
            } else {
                // other side is empty. this-element is a removal
                while (thisElement != null) {
                    onRemove(thisElement)
                    thisElement = thisIt.nextOrNull()
                }
                // This set is exhausted, so the loop ends. Any remaining other-elements are
                // handled after the loop.
                break
            }
        } else {
            break
        }
    }

    // remaining other-elements are all additions in "other"
    while (otherElement != null) {
        onAdd(otherElement)
        otherElement = otherIt.nextOrNull()
    }
}
