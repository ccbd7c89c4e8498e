/*
 * Lays out a button's content as a lock icon, an 8 dp gap and a label chosen by the selected steps
 * data source.
 */
package org.meldaren.emassa.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.utils.StepsDataSource

@Composable
internal fun RowScope.StepsScreenButtonContent(selectedSource: StepsDataSource) {
    // A null contentDescription marks the icon as decorative, so accessibility services announce
    // only the label text.
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = null
    )
    Spacer(modifier = Modifier.width(8.dp))
    // Only SENSOR gets the sensor-check label; every other StepsDataSource value falls through to
    // the permissions label.
    Text(
        if (selectedSource == StepsDataSource.SENSOR) {
            "Verificar sensor nativo"
        } else {
            "Conceder Permissões"
        }
    )
}
