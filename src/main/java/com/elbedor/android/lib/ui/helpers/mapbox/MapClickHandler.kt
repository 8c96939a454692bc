/*
 * Adds no members of its own beyond those inherited from StyleChangeAware.
 */
package com.elbedor.android.lib.ui.helpers.mapbox

interface MapClickHandler: StyleChangeAware {

}
