/*
 * Binds a delete callback to one activity; invoking it passes that activity's id.
 */
package org.meldaren.emassa.ui.screens

import org.meldaren.emassa.network.PerformedActivityResponse

class DeleteActivityClick(private val onDeleteActivity: (String) -> Unit, private val activity: PerformedActivityResponse) : () -> Unit {
    override fun invoke() {onDeleteActivity(activity.id)}
}
