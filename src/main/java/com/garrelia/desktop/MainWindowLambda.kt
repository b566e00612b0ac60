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
        // navigationTargets is read now, while the other steps are passed as functions and run only
        // when the plan calls them.
        val plan =
            ShutdownCoordinator.createPlan(
                mode = exitMode,
                hide = {
                    window.isVisible = false
                },
                saves = controller.navigationTargets(),
                finishWrites = controller::finishWrites,
                // Ends the process at once: what is to be kept was saved by the steps before.
                terminate = { Runtime.getRuntime().halt(0) },
                quietInput = InputMethodResetter::resetInputMethods,
                exit = { windowScope.exitApplication() },
            )

        // exit ends the whole application, not only this window.
        ShutdownCoordinator.runShutdown(plan = plan, log = DiagnosticLog::log)
    }
}
