package com.torvolin.app

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.torvolin.app.ui.component.MainTab
import com.torvolin.app.ui.screen.AboutScreen
import com.torvolin.app.ui.screen.DownloadDetailScreen
import com.torvolin.app.ui.screen.HomeScreen
import com.torvolin.app.ui.screen.LogScreen
import com.torvolin.app.ui.viewmodel.DownloadsViewModel
import com.torvolin.app.ui.viewmodel.MainViewModel

/**
 * Routes of the main NavHost: "home" (the four tabs), "detail/{songId}" (one downloaded song),
 * "log" and "about". Every page above home goes back by popping itself.
 */
internal fun navGraph(
    mainVm: MainViewModel,
    dlVm: DownloadsViewModel,
    container: AppContainer,
    tab: MainTab,
    nav: NavController,
    openPlayer: () -> Unit,
): NavGraphBuilder.() -> Unit = {
    composable("home") {
        HomeScreen(
            vm = mainVm,
            dlVm = dlVm,
            player = container.playerManager,
            tab = tab,
            // The tab is MainTabsContent's state, switched by its bottom bar.
            onTabChange = {},
            onOpenDetail = { songId -> nav.navigate("detail/$songId") },
            onOpenLog = { nav.navigate("log") },
            onOpenAbout = { nav.navigate("about") },
            onOpenPlayer = openPlayer,
        )
    }
    composable(
        "detail/{songId}",
        arguments = listOf(navArgument("songId") { type = NavType.StringType }),
    ) { entry ->
        DownloadDetailScreen(
            vm = dlVm,
            songId = entry.arguments?.getString("songId").orEmpty(),
            onBack = { nav.popBackStack() },
        )
    }
    composable("log") { LogScreen(onBack = { nav.popBackStack() }) }
    composable("about") { AboutScreen(onBack = { nav.popBackStack() }) }
}
