/*
 * Runs a two-step sign-in on one card. The first press asks the view model to mail a code to the
 * typed address, and once the state becomes OTPSent a local codeSent flag reveals the code field
 * and switches the button to verification. Only the effect sets the flag and nothing here clears
 * it, so a later Error keeps the code field on screen. SignedIn makes the effect call onSignedIn.
 */
package org.meldaren.emassa.ui.screens.auth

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
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.meldaren.emassa.viewmodel.AuthState
import org.meldaren.emassa.viewmodel.AuthViewModel

/**
 * Sign-in by e-mail code: the e-mail first, then the code the server mailed. The code field
 * appears once a code was sent and stays when verifying fails.
 */
@Composable
fun SignInScreen(
    onSignedIn: () -> Unit,
    onNavigateToSignUp: () -> Unit
) {
    val context = LocalContext.current
    // The view model, like the fields below, is remembered only while this screen stays in
    // composition, so leaving and returning builds them anew.
    val viewModel = remember { AuthViewModel(context) }
    val state by viewModel.state.collectAsState()

    var emailField by remember { mutableStateOf("") }
    var codeField by remember { mutableStateOf("") }
    // codeSent decides both which view-model call the button makes and whether the code field
    // exists. It follows the view model state, not the click, so a press alone never reveals the
    // code field.
    var codeSent by remember { mutableStateOf(false) }

    // The effect reruns only when state changes value, so each move into OTPSent or SignedIn is
    // handled once, and any other state leaves codeSent as it was.
    LaunchedEffect(state) {
        when (state) {
            is AuthState.OTPSent -> codeSent = true
            is AuthState.SignedIn -> onSignedIn()
            else -> {}
        }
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
                Text(
                    "Acessar Conta",
                    color = MaterialTheme.colors.primary,
                    fontSize = 28.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    if (codeSent) "Digite o código enviado para o seu email"
                    else "Informe seu email para receber o código de acesso",
                    color = Color.Gray,
                    fontSize = 14.sp
                )
                Spacer(Modifier.height(24.dp))

                OutlinedTextField(
                    value = emailField,
                    onValueChange = { emailField = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Email") },
                    leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true
                )
                Spacer(Modifier.height(12.dp))

                // With the code field shown, its own 12dp spacer plus the shared one below give
                // 24dp above the status area. That matches the two 12dp gaps under the email field
                // when the code field is hidden.
                if (codeSent) {
                    OutlinedTextField(
                        value = codeField,
                        onValueChange = { codeField = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Código") },
                        leadingIcon = { Icon(Icons.Default.Lock, contentDescription = null) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                }
                Spacer(Modifier.height(12.dp))

                // Binding to current lets the Error branch smart-cast the delegated state and read
                // message. Any other state adds nothing here.
                when (val current = state) {
                    is AuthState.Loading -> {
                        CircularProgressIndicator(Modifier.size(40.dp))
                        Spacer(Modifier.height(16.dp))
                    }
                    is AuthState.Error -> {
                        Text(
                            current.message,
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = MaterialTheme.colors.error
                        )
                    }
                    else -> {}
                }

                Button(
                    onClick = {
                        if (codeSent) viewModel.verifyLoginOTP(emailField, codeField)
                        else viewModel.sendLoginOTP(emailField)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = emailField.isNotBlank() && (!codeSent || codeField.isNotBlank())
                ) {
                    // The label follows the same flag as the click, so "Entrar" always verifies
                    // and "Enviar código" always sends.
                    Text(if (codeSent) "Entrar" else "Enviar código")
                }
                Spacer(Modifier.height(16.dp))
                TextButton(onClick = onNavigateToSignUp) {
                    Text("Não tem uma conta? Cadastre-se")
                }
            }
        }
    }
}
