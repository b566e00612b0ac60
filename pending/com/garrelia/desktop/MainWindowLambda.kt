package com.garrelia.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.CoroutineScope

class MainWindowLambda(
    private val exitMode: ShutdownCoordinator.ExitMode,
    private val controller: LibraryController,
    private val window: ComposeWindow,
    private val windowScope: ApplicationScope,
) {
    suspend fun runAction(scope: CoroutineScope) {
        // navigationTargets is read now, while everyWindow is passed as a function and read only
        // when the plan calls it.
        val plan =
            ShutdownCoordinator.createPlan(
                mode = exitMode,
                hide = {
                    window.isVisible = false
                },
                navigationTargets = controller.navigationTargets(),
                finishWrites = controller::finishWrites,
                everyWindow = WindowRegistry::everyWindow,
                report = {
                    DiagnosticReport.write(AppLog::line)
                },
                stop = { windowScope.exitApplication() },
            )

        // stop exits the whole application, not only this window.
        ShutdownCoordinator.runShutdown(plan = plan, log = AppLog::line)
    }
}
