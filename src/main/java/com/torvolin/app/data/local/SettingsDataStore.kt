package com.torvolin.app.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * The delegate keeps one DataStore for the "settings" file per process; a second instance on the
 * same file would make DataStore throw.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** The app's Preferences DataStore, which every SettingsRepo flow and setter shares. */
internal fun getDataStore(context: Context): DataStore<Preferences> = context.applicationContext.settingsDataStore
