@file:JvmName("MapClickConfigurationKt")

package com.elbedor.android.lib.ui.helpers.mapbox

import android.content.Context
import android.net.Uri

import com.google.gson.Gson
import com.elbedor.android.lib.common.helpers.FileHelper

import java.io.File
import java.io.FileReader
import java.io.InputStreamReader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val JSON_CONFIG_FILENAME = "tappable_layers.json"

/**
 * Set only after a download and swap succeed, so a failed attempt is retried on the next load.
 */
private var configUpdated = false

private val configUpdateLock = Object()

/**
 * Reads the local copy of the configuration, or the bundled asset if there is none,
 * and refreshes the local copy in the background until an update succeeded.
 */
fun loadMapClickConfiguration(context: Context): MapClickConfiguration {
    val reader: InputStreamReader
    val extFile = File(context.filesDir, JSON_CONFIG_FILENAME)
    // The reader is opened before the background update starts, so this call parses the copy
    // present at entry.
    reader = if (extFile.exists()) {
        FileReader(extFile)
    } else {
        InputStreamReader(context.assets.open(JSON_CONFIG_FILENAME))
    }
    if (!configUpdated) {
        CoroutineScope(Dispatchers.Default).launch {
            // Downloading to a temp file keeps a partial download from replacing the local copy.
            val tempFile = File(context.filesDir, "$JSON_CONFIG_FILENAME.tmp")
            // Failures are swallowed and leave configUpdated false.
            runCatching {
                FileHelper.downloadFile(Uri.parse("https://download2.example/$JSON_CONFIG_FILENAME"), tempFile, null)
                // Shares the lock with parsing, so the swap never runs while a configuration is
                // being read.
                synchronized(configUpdateLock) {
                    extFile.delete()
                    tempFile.renameTo(extFile)
                }
                configUpdated = true
            }
        }
    }
    return synchronized(configUpdateLock) {
        val gson = Gson()
        gson.fromJson(reader, MapClickConfiguration::class.java)
    }
}

/**
 * Returns the radius factor or 1.
 */
val LayerSpecificSettings?.radiusFactor: Double
    get() = this?.radiusFactor ?: 1.0

/**
 * Returns the configured exact name match flag or true (default) if it is not configured.
 */
val LayerSpecificSettings?.exactNameMatch: Boolean
    get() = this?.exactNameMatch ?: true

/**
 * Returns the configured category IDs or null.
 */
val LayerSpecificSettings?.categoryIds: List<String>?
    get() = this?.categoryIds
