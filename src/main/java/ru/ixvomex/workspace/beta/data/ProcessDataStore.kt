package ru.ixvomex.workspace.beta.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.util.concurrent.ConcurrentHashMap

private val processDataStores = ConcurrentHashMap<String, DataStore<Preferences>>()

/**
 * The one DataStore of the process for the preferences file [name]: DataStore refuses a second
 * one active on the same file, as a later activity's repositories would make.
 */
internal fun processDataStore(context: Context, name: String): DataStore<Preferences> {
    val file = context.preferencesDataStoreFile(name)
    return processDataStores.computeIfAbsent(file.absolutePath) { PreferenceDataStoreFactory.create { file } }
}
