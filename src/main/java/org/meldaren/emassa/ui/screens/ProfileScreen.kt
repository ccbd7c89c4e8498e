/*
 * Shows and edits the signed-in user's profile, held in the emassa_prefs shared preferences. Each
 * field is read once into remembered Compose state and edited in memory, and it is written back
 * only through saveProfile when Salvar is pressed. Salvar is enabled only while the birth date is
 * empty or valid. The avatar works differently: picking one in its dialog stores it at once. Two
 * boolean states open the avatar and about dialogs, and a third keeps the update button disabled
 * while it is true.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.meldaren.emassa.models.AvatarRepository
import org.meldaren.emassa.service.VersionCheckManager
import org.meldaren.emassa.utils.formatBirthDateInput
import org.meldaren.emassa.utils.isValidUiBirthDate

/**
 * Perfil do usuário: avatar, dados pessoais (salvos por saveProfile), sobre o app e sair.
 */
@Composable
fun ProfileScreen(onLogout: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions, and MODE_PRIVATE limits
    // the file to this app.
    val prefs = remember { context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    // These are initial values only: each key is read on first composition, so later writes to the
    // preferences elsewhere don't appear until the screen is composed anew. A missing key becomes
    // an empty string.
    val name = remember { mutableStateOf(prefs.getString("user_name", "") ?: "") }
    val phone = remember { mutableStateOf(prefs.getString("user_phone", "") ?: "") }
    val birthDate = remember { mutableStateOf(prefs.getString("user_birth_date", "") ?: "") }
    // Null means no avatar was ever stored, which selects the fallback icon below.
    val avatarId = remember { mutableStateOf(prefs.getString("user_avatar", null)) }
    val showAvatarDialog = remember { mutableStateOf(false) }
    val showAboutDialog = remember { mutableStateOf(false) }
    val isChecking = remember { mutableStateOf(false) }
    // This is recomputed on every recomposition. An empty field counts as valid, so the profile
    // can be saved without a birth date; any other text must pass isValidUiBirthDate.
    val isBirthDateValid = birthDate.value.isEmpty() || isValidUiBirthDate(birthDate.value)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Sem avatar escolhido, mostra o ícone padrão
        val avatar = avatarId.value?.let { AvatarRepository.getAvatarById(it) }
        // The same size, clip and click apply to the chosen image and to the fallback icon, so
        // either one opens the avatar dialog.
        val avatarModifier = Modifier
            .size(96.dp)
            .clip(CircleShape)
            .clickable { showAvatarDialog.value = true }
        if (avatar != null) {
            Image(painterResource(avatar.drawableRes), contentDescription = avatar.name, modifier = avatarModifier)
        } else {
            Icon(
                Icons.Default.AccountCircle,
                contentDescription = "Avatar",
                modifier = avatarModifier,
                tint = MaterialTheme.colors.primary
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(name.value, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        // The e-mail is read straight from the preferences on each recomposition and has no input
        // field, so this screen can't change it.
        Text(
            prefs.getString("user_email", "") ?: "",
            color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f)
        )

        Spacer(Modifier.height(24.dp))

        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome") },
            singleLine = true
        )
        OutlinedTextField(
            value = phone.value,
            onValueChange = { phone.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Telefone") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true
        )
        // Every keystroke passes through formatBirthDateInput before it reaches state, so the
        // field shows the formatted text rather than the raw input.
        OutlinedTextField(
            value = birthDate.value,
            onValueChange = { birthDate.value = formatBirthDateInput(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Data de nascimento (DD/MM/AAAA)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            isError = !isBirthDateValid,
            singleLine = true
        )

        Spacer(Modifier.height(16.dp))

        // The state holders themselves are passed to saveProfile in the screen's coroutine scope,
        // so it sees the values current at the moment of the click.
        Button(
            onClick = { scope.launch { saveProfile(prefs, context, name, phone, birthDate) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = isBirthDateValid
        ) {
            Text("Salvar")
        }

        Spacer(Modifier.height(24.dp))

        Card(modifier = Modifier.fillMaxWidth(), elevation = 4.dp) {
            Column {
                // ProfileSettingsItems receives the about-dialog flag; once that flag is true, the
                // dialog below is shown.
                ProfileSettingsItems(onLogout, showAboutDialog)
            }
        }
    }

    if (showAvatarDialog.value) {
        AlertDialog(
            onDismissRequest = { showAvatarDialog.value = false },
            title = { Text("Escolha seu avatar") },
            text = {
                Column {
                    // chunked(4) lays the avatars out four per row, so ten avatars give rows of 4,
                    // 4 and 2.
                    AvatarRepository.getAllAvatars().chunked(4).forEach { row ->
                        Row {
                            row.forEach { avatar ->
                                Image(
                                    painterResource(avatar.drawableRes),
                                    contentDescription = avatar.name,
                                    modifier = Modifier
                                        .padding(4.dp)
                                        .size(56.dp)
                                        .clip(CircleShape)
                                        .clickable {
                                            // The choice goes into state for immediate display and
                                            // is saved with apply(), which writes asynchronously;
                                            // the dialog then closes. Unlike the text fields, this
                                            // needs no Salvar.
                                            avatarId.value = avatar.id
                                            prefs.edit().putString("user_avatar", avatar.id).apply()
                                            showAvatarDialog.value = false
                                        }
                                )
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showAvatarDialog.value = false }) { Text("Fechar") }
            }
        )
    }

    if (showAboutDialog.value) {
        // The manager is fetched only while the about dialog is shown, and it supplies the version
        // string and stage below.
        val versionManager = VersionCheckManager.getInstance(context)
        AlertDialog(
            onDismissRequest = { showAboutDialog.value = false },
            title = { Text("Sobre o app") },
            text = {
                Column {
                    Text("Emassa")
                    Text("Versão ${versionManager.getCurrentVersionString()} (${versionManager.getCurrentStage()})")
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        isChecking.value = true
                        scope.launch(Dispatchers.Main) { checkForAppUpdate(context, isChecking) }
                    },
                    enabled = !isChecking.value
                ) {
                    // isChecking is set before the check is launched, so the button is disabled at
                    // once and a second tap can't start another check; the button content receives
                    // the same flag.
                    AboutAppUpdateButtonContent(isChecking)
                }
            },
            dismissButton = {
                TextButton(onClick = { showAboutDialog.value = false }) { Text("Fechar") }
            }
        )
    }
}

/**
 * Linha clicável das configurações: ícone, título e subtítulo.
 */
@Composable
internal fun SettingsItem(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    // The whole row, padding included, is the click target, because clickable comes before padding
    // in the chain.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null contentDescription lets accessibility services skip the icon and read the title
        // and subtitle instead.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colors.primary)
        Spacer(Modifier.width(16.dp))
        Column {
            Text(title, fontWeight = FontWeight.Medium)
            Text(
                subtitle,
                fontSize = 12.sp,
                color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f)
            )
        }
    }
}
