/*
 * Builds the main screen: a navigation host above a bottom bar, plus a full-screen player overlay
 * that slides vertically over both. A single offset, playerOffsetY, holds how far the player is
 * shown; the open and close lambdas, the bar's swipe callbacks and the overlay's position all read
 * or write it. The selected tab is kept in saveable state and passed to the navigation graph,
 * while playback state is collected from the container's player manager and handed to the bar.
 * MainTabsScreen remembers one MainTabsContent per container and activity and draws it.
 */
package com.torvolin.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.torvolin.app.data.local.TransitionStyle
import com.torvolin.app.ui.component.BottomBar
import com.torvolin.app.ui.component.MainTab
import com.torvolin.app.ui.screen.PlayerScreen
import com.torvolin.app.ui.viewmodel.DownloadsViewModel
import com.torvolin.app.ui.viewmodel.MainViewModel
import com.torvolin.app.ui.viewmodel.PlayerViewModel
import kotlinx.coroutines.launch

/**
 * Holds the container and activity so Content can reach the settings flow, the view-model
 * factories, the player manager and the activity's tab request.
 */
private class MainTabsContent(
    private val container: AppContainer,
    private val activity: MainActivity,
) {
    @Composable
    fun Content() {
        val nav = rememberNavController()
        // SLIDE_LR is used until the stored setting emits.
        val transitionStyle by container.settingsRepo.transitionStyleFlow.collectAsState(TransitionStyle.SLIDE_LR)
        // Each view model comes from a factory that wraps a container method, and viewModel()
        // scopes it to the current ViewModelStoreOwner, so the same instance survives
        // recomposition.
        val mainVm: MainViewModel = viewModel(factory = viewModelFactory { initializer { container.createMainViewModel() } })
        val dlVm: DownloadsViewModel = viewModel(factory = viewModelFactory { initializer { container.createDownloadsViewModel() } })
        val playerVm: PlayerViewModel = viewModel(factory = viewModelFactory { initializer { container.createPlayerViewModel() } })
        // Starts on the first MainTab entry, and rememberSaveable restores the chosen tab after
        // the activity is recreated.
        var tab by rememberSaveable { mutableStateOf(MainTab.entries.first()) }
        val isPlaying by container.playerManager.isPlaying.collectAsState()
        val currentSong by container.playerManager.current.collectAsState()
        val coverBytes by container.playerManager.coverBytes.collectAsState()
        val backStack by nav.currentBackStackEntryAsState()
        // With no back stack entry yet, the route counts as "home", so the bar's tab switch does
        // not navigate at startup.
        val currentRoute = backStack?.destination?.route ?: "home"

        val density = LocalDensity.current
        val conf = LocalConfiguration.current
        // Screen height in pixels is the hidden offset; for example, 800dp at density 2.5 gives
        // 2000px.
        val screenH = with(density) { conf.screenHeightDp.dp.toPx() }

        // Vertical offset of the full player overlay; screenH means fully hidden.
        var playerOffsetY by remember { mutableStateOf(screenH) }
        val scope = rememberCoroutineScope()
        // Setting the offset to 0 puts the overlay at the top, fully open; both lambdas are
        // remembered once, so the bar and the player get the same instances on every
        // recomposition.
        val openPlayer: () -> Unit = remember {
            { scope.launch { playerOffsetY = 0f } }
        }
        val closePlayer: () -> Unit = remember {
            { scope.launch { playerOffsetY = screenH } }
        }

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // The transition lambdas read transitionStyle when each transition runs, so a
                    // changed setting applies to the next navigation.
                    NavHost(
                        nav,
                        startDestination = "home",
                        enterTransition = { enterTransitionFor(transitionStyle) },
                        exitTransition = { exitTransitionFor(transitionStyle) },
                        popEnterTransition = { popEnterTransitionFor(transitionStyle) },
                        popExitTransition = { popExitTransitionFor(transitionStyle) },
                        builder = navGraph(
                            mainVm = mainVm,
                            dlVm = dlVm,
                            container = container,
                            tab = tab,
                            nav = nav,
                            openPlayer = openPlayer,
                        ),
                    )
                }
                BottomBar(
                    selected = tab,
                    onSelect = { selectedTab ->
                        // Return to the home route before switching tabs.
                        if (currentRoute != "home") {
                            // Pops every route above home but keeps home itself, and
                            // launchSingleTop stops a second home entry from being pushed.
                            nav.navigate("home") {
                                popUpTo("home") { inclusive = false }
                                launchSingleTop = true
                            }
                        }
                        tab = selectedTab
                    },
                    hasCurrent = currentSong != null,
                    isPlaying = isPlaying,
                    songId = currentSong?.songId ?: "",
                    coverUrl = currentSong?.coverUrl ?: "",
                    coverBytes = coverBytes,
                    onOpenPlayer = openPlayer,
                    onTogglePlay = { container.playerManager.togglePlayPause() },
                    onSwipeProgress = { delta ->
                        if (currentSong != null) {
                            // The drag moves the overlay up from the hidden position: with screenH
                            // 2000 and delta -500, the offset is 1500 and 500px of the player
                            // show. The floor of 0 stops it going past fully open, and nothing
                            // moves while no song is current.
                            playerOffsetY = (screenH + delta).coerceAtLeast(0f)
                        }
                    },
                    onSwipeEnd = { velocity ->
                        // The bar reports the release velocity; upward (negative) expands.
                        val shouldExpand = velocity < 0f
                        if (!shouldExpand) {
                            // Any velocity that is not negative, zero included, closes the player.
                            closePlayer()
                        } else if (playerOffsetY >= screenH * 0.98f) {
                            // Runs only when the overlay is still within 2% of hidden (at least
                            // 1960 of 2000px), that is, when an upward fling barely moved it.
                            activity.applyRequestedTabIfPossible()
                            openPlayer()
                        } else {
                            openPlayer()
                        }
                    },
                )
            }

            // Full player overlay, rendered only while not fully hidden.
            if (playerOffsetY < screenH) {
                // The offset is in pixels and toInt() truncates it.
                Box(Modifier.fillMaxSize().offset { IntOffset(0, playerOffsetY.toInt()) }) {
                    // This handler exists only while the overlay is composed, so back closes the
                    // player instead of popping the navigation stack.
                    BackHandler(enabled = true) { closePlayer() }
                    PlayerScreen(
                        playerManager = container.playerManager,
                        vm = playerVm,
                        onClose = closePlayer,
                    )
                }
            }
        }
    }
}

/**
 * The main screen under the theme: one [MainTabsContent] per container and activity, drawn here.
 */
@Composable
internal fun MainTabsScreen(container: AppContainer, activity: MainActivity) {
    // Keyed on both arguments, so a new container or activity creates a new MainTabsContent.
    remember(container, activity) { MainTabsContent(container, activity) }.Content()
}
