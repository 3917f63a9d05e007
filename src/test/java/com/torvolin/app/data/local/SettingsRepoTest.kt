/*
 * Checks SettingsRepo against the DataStore from getDataStore, which is wiped before each test. It
 * covers search history trimming, ordering, cap and stored form, and how the integer flags read
 * when unset, set to other values or revoked.
 */
package com.torvolin.app.data.local

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsRepoTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val store = getDataStore(context)
    private val repo = SettingsRepo(context)

    @Before fun clear() = runBlocking { store.edit { it.clear() }; Unit }

    @Test fun historyIsTrimmedDedupedNewestFirstAndAtMost20() = runBlocking {
        // Trace: after the first two, 晴空 sits behind 夜航船, and " 晴空 " trims to a duplicate that
        // moves to the front. The blank is skipped, while Night and night both stay.
        for (kw in listOf("晴空", "夜航船", " 晴空 ", "  ", "Night", "night")) repo.addSearchHistory(kw)
        // trimmed duplicates move to the front, blanks are skipped, case counts
        assertEquals(listOf("night", "Night", "晴空", "夜航船"), repo.searchHistoryFlow.first())
        for (i in 1..20) repo.addSearchHistory("k$i")
        // Twenty new keywords push out all four earlier ones, leaving only the newest 20.
        assertEquals((20 downTo 1).map { "k$it" }, repo.searchHistoryFlow.first())
        repo.clearSearchHistory()
        assertEquals(emptyList<String>(), repo.searchHistoryFlow.first())
    }

    @Test fun historyDropsMalformedEntriesOnRead() = runBlocking {
        // Entries are stored as index:keyword. Ones without a numeric index or with a blank
        // keyword are dropped, and the rest are read in index order.
        store.edit { it[SettingsRepo.Keys.SEARCH_HISTORY] = setOf("1:old", "x", "2: ", "y:z", "0:newer") }
        assertEquals(listOf("newer", "old"), repo.searchHistoryFlow.first())
        repo.addSearchHistory("new")
        // Writing renumbers the kept entries from 0, newest first.
        assertEquals(setOf("0:new", "1:newer", "2:old"), store.data.first()[SettingsRepo.Keys.SEARCH_HISTORY])
    }

    @Test fun flagsHaveTheirDefaultsAndOnlyOneReadsAsOn() = runBlocking {
        // unset: auto-fill on (read either way), the .lrc sidecar and storage off
        assertEquals(listOf(true, true, false, false), listOf(repo.autoFillMetaFlow.first(), AutoFillMetaFlow(store.data).first(), repo.lyricLrcSidecarFlow.first(), repo.storageAuthorizedFlow.first()))
        // A stored 2 reads as off for both flags, even for auto-fill, which reads as on when
        // unset.
        store.edit { it[SettingsRepo.Keys.STORAGE_AUTHORIZED] = 2; it[SettingsRepo.Keys.AUTO_FILL_META] = 2 }
        assertEquals(listOf(false, false), listOf(repo.storageAuthorizedFlow.first(), repo.autoFillMetaFlow.first()))
        repo.setStorageAuthorized(true)
        assertEquals(true, repo.storageAuthorizedFlow.first())
        // revoking keeps the key, as 0
        repo.setStorageAuthorized(false)
        assertEquals(0, store.data.first()[SettingsRepo.Keys.STORAGE_AUTHORIZED])
    }
}
