/*
 * Collects a weight in kilograms and a height in centimetres through a Compose form and checks
 * each against a fixed range. On submit it saves both values in SharedPreferences, then sends them
 * to the profile update endpoint together with the stored name, birth date and phone. isFirstTime
 * changes the title and button text and hides the cancel button. When isFirstTime is false, the
 * form is prefilled from the saved values. onComplete runs only after the API call returns without
 * throwing; on a failure the exception message is shown in the card and the screen stays open.
 */
package org.meldaren.emassa.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.meldaren.emassa.network.ApiClient
import org.meldaren.emassa.network.AuthApi
import org.meldaren.emassa.network.UpdateProfileRequest
import org.meldaren.emassa.utils.toApiBirthDate

/**
 * onComplete is called after a successful save and, outside first-time mode, also by the cancel
 * button, which saves nothing.
 */
@Composable
fun WeightHeightScreen(
    isFirstTime: Boolean = false,
    onComplete: () -> Unit
) {
    val context = LocalContext.current
    // The scope belongs to this composition, so a save that is still running when the screen
    // leaves composition is cancelled along with it.
    val scope = rememberCoroutineScope()
    
    // Weight and height are kept as raw text so that partial input such as "70." stays editable.
    // They are parsed only for validation and when building the request.
    var weight by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }

    // Carregar dados salvos do SharedPreferences na atualização mensal
    LaunchedEffect(Unit) {
        // With key Unit this runs once each time the screen enters composition, after the first
        // frame, so the fields show empty for a moment before the stored strings arrive. Loaded
        // values skip the input filter and appear exactly as they were saved.
        if (!isFirstTime) {
            val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
            weight = prefs.getString("user_weight", "") ?: ""
            height = prefs.getString("user_height", "") ?: ""
        }
    }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    // The check is recomputed only when the weight text changes, and both bounds are inclusive.
    // Examples: "20" and "300" pass, "19.9" fails, and "" or "." parse to null and fail.
    val isWeightValid = remember(weight) {
        val w = weight.toDoubleOrNull()
        w != null && w >= 20.0 && w <= 300.0
    }
    
    // Height uses the same inclusive check with bounds 50 to 250. Examples: "170" passes, "49" and
    // "250.5" fail.
    val isHeightValid = remember(height) {
        val h = height.toDoubleOrNull()
        h != null && h >= 50.0 && h <= 250.0
    }

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            elevation = 8.dp
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    Icons.Default.FitnessCenter,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp),
                    tint = MaterialTheme.colors.primary
                )

                Spacer(Modifier.height(16.dp))

                Text(
                    if (isFirstTime) "Bem-vindo!" else "Atualização Mensal",
                    color = MaterialTheme.colors.primary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )

                Spacer(Modifier.height(8.dp))

                Text(
                    if (isFirstTime) "Para continuar, precisamos de algumas informações sobre você" 
                    else "Atualize seu peso e altura para este mês",
                    modifier = Modifier.padding(horizontal = 16.dp),
                    color = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    fontSize = 14.sp
                )

                Spacer(Modifier.height(32.dp))

                OutlinedTextField(
                    value = weight,
                    onValueChange = { 
                        // Permitir apenas números e um ponto decimal (a vírgula do teclado vira ponto)
                        val filtered = it.replace(',', '.').filter { char -> char.isDigit() || char == '.' }
                        if (filtered.count { char -> char == '.' } <= 1) {
                            // Example: typing "72,5" becomes "72.5" and is accepted, and "7a2"
                            // becomes "72". Pasting "1.2.3" leaves two dots, so the change is
                            // dropped and the field keeps its previous text.
                            weight = filtered 
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("🏋️ Peso (kg)") },
                    placeholder = { Text("Ex: 70") },
                    leadingIcon = {
                        Icon(Icons.Default.FitnessCenter, null)
                    },
                    isError = weight.isNotBlank() && !isWeightValid,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    singleLine = true
                )
                
                // The hint appears only after something has been typed, so an empty field is not
                // flagged on open. The button still stays disabled until both values are valid.
                if (weight.isNotBlank() && !isWeightValid) {
                    Text(
                        "Peso deve estar entre 20 e 300 kg",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 4.dp),
                        color = MaterialTheme.colors.error,
                        fontSize = 12.sp
                    )
                }

                Spacer(Modifier.height(16.dp))

                OutlinedTextField(
                    value = height,
                    onValueChange = { 
                        // Permitir apenas números e um ponto decimal (a vírgula do teclado vira ponto)
                        val filtered = it.replace(',', '.').filter { char -> char.isDigit() || char == '.' }
                        if (filtered.count { char -> char == '.' } <= 1) {
                            // Height uses the same filter as weight, so at most one decimal point
                            // is ever stored in the text.
                            height = filtered 
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("📏 Altura (cm)") },
                    placeholder = { Text("Ex: 170") },
                    leadingIcon = {
                        Icon(Icons.Default.Height, null)
                    },
                    isError = height.isNotBlank() && !isHeightValid,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Decimal
                    ),
                    singleLine = true
                )
                
                if (height.isNotBlank() && !isHeightValid) {
                    Text(
                        "Altura deve estar entre 50 e 250 cm",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 4.dp),
                        color = MaterialTheme.colors.error,
                        fontSize = 12.sp
                    )
                }

                Spacer(Modifier.height(32.dp))

                // errorMessage is set only by a failed save and is cleared at the start of each
                // attempt.
                errorMessage?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(bottom = 16.dp),
                        color = MaterialTheme.colors.error,
                        fontSize = 14.sp
                    )
                }

                // While a save runs, the button is replaced by the spinner, so a second submit
                // cannot start until the finally block resets isLoading.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(40.dp)
                    )
                } else {
                    Button(
                        onClick = {
                            scope.launch {
                                // These state writes happen in the coroutine before any dispatcher
                                // switch, so the spinner shows at once and any old error
                                // disappears.
                                isLoading = true
                                errorMessage = null
                                
                                try {
                                    // 1. Salvar localmente
                                    val prefs = context.getSharedPreferences("emassa_prefs", Context.MODE_PRIVATE)
                                    // The local write comes before the network call, so the new
                                    // values and the timestamp in epoch milliseconds stay saved
                                    // even when the API request fails. apply stores them in memory
                                    // at once and writes to disk in the background.
                                    prefs.edit()
                                        .putString("user_weight", weight)
                                        .putString("user_height", height)
                                        .putLong("last_weight_height_update", System.currentTimeMillis())
                                        .apply()

                                    // 2. Enviar para a API
                                    withContext(Dispatchers.IO) {
                                        // A new client and service are built on every submit from
                                        // the current context. The network work runs on the IO
                                        // dispatcher to keep the main thread free.
                                        val authApi = ApiClient.create(context).create(AuthApi::class.java)
                                        
                                        // The birth date comes from preferences and is converted
                                        // by toApiBirthDate. Name and phone are passed exactly as
                                        // stored, so they can be null if they were never saved.
                                        val birthDate = toApiBirthDate(prefs.getString("user_birth_date", null))
                                        
                                        val phoneForApi = prefs.getString("user_phone", null)
                                        val nameForApi = prefs.getString("user_name", null)

                                        // The arguments are positional; the fifth is always null
                                        // here. Weight and height are parsed again, and because
                                        // the button is enabled only when both are valid, they
                                        // normally parse to in-range numbers at click time.
                                        authApi.updateProfile(
                                            UpdateProfileRequest(
                                                nameForApi,
                                                birthDate,
                                                weight.toDoubleOrNull(),
                                                height.toDoubleOrNull(),
                                                null,
                                                phoneForApi
                                            )
                                        )
                                    }
                                    
                                    // The toast and onComplete are run on the main dispatcher, and
                                    // onComplete is reached only if updateProfile returned without
                                    // throwing.
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(context, "Dados salvos com sucesso!", Toast.LENGTH_SHORT).show()
                                        onComplete()
                                    }
                                } catch (e: Exception) {
                                    // Any Exception from the preference read, the client setup or
                                    // the request lands here. The screen then shows the message
                                    // inline instead of navigating away.
                                    withContext(Dispatchers.Main) {
                                        // Se a API falhar, informamos o usuário
                                        errorMessage = "Erro ao salvar: ${e.message}"
                                        Log.e("WeightHeightScreen", "Error saving data", e)
                                    }
                                } finally {
                                    // isLoading is reset on both success and failure so the button
                                    // comes back, even after onComplete has already been called.
                                    isLoading = false
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(50.dp),
                        enabled = isWeightValid && isHeightValid
                    ) {
                        // Only the label changes with isFirstTime; the save logic is the same in
                        // both modes.
                        Text(if (isFirstTime) "CONTINUAR" else "ATUALIZAR", fontSize = 16.sp)
                    }
                }

                // Only the monthly update offers a way out. First-time users must submit valid
                // values to continue.
                if (!isFirstTime) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onComplete) {
                        Text("CANCELAR")
                    }
                }
            }
        }
    }
}
