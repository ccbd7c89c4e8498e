package org.meldaren.emassa.ui.screens

/**
 * Binds one activity so a no-argument click passes its id.
 */
class DeleteActivityClick(private val onDeleteActivity:(String) -> Unit,private val activity:org.meldaren.emassa.network.PerformedActivityResponse) : Function0<Unit> {
    override fun invoke() {onDeleteActivity(activity.id)}
}
