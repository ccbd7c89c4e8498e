/*
 * Builds the sign-up screen. Each form field is kept in remembered Compose state, and validity
 * flags for email, birth date and phone are derived from those fields. Everything is passed to
 * SignUpForm inside a centered card. An AuthViewModel supplies a state flow; when it becomes
 * AuthState.SignUpInitiated, a LaunchedEffect opens a dialog that forwards the entered email to
 * onNavigateToConfirmEmail. The two formatter helpers rebuild TextFieldValue input and put the
 * cursor at the end.
 */
package org.meldaren.emassa.ui.screens.auth

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import org.meldaren.emassa.utils.formatBirthDateInput
import org.meldaren.emassa.utils.isValidUiBirthDate
import org.meldaren.emassa.viewmodel.AuthState
import org.meldaren.emassa.viewmodel.AuthViewModel

@Composable
fun SignUpScreen(
    onSignedUp: () -> Unit,
    onNavigateToSignIn: () -> Unit = {},
    onNavigateToConfirmEmail: (String) -> Unit = {}
) {
    val context = LocalContext.current
    // remember with no keys keeps the same view model across recompositions, but a new one is
    // built if the screen leaves and re-enters composition.
    val viewModel = remember { AuthViewModel(context) }
    val state = viewModel.state.collectAsState()

    val firstNameField = remember { mutableStateOf("") }
    val lastNameField = remember { mutableStateOf("") }
    val emailField = remember { mutableStateOf("") }
    // Birth date and phone hold TextFieldValue rather than String so the formatters can set the
    // cursor position.
    val birthDateField = remember { mutableStateOf(TextFieldValue("")) }
    val countryCode = remember { mutableStateOf("+55") }
    val phoneNumberField = remember { mutableStateOf(TextFieldValue("")) }

    // Dialog state
    var showSuccessDialog by remember { mutableStateOf(false) }

    val showCountryCodeMenu = remember { mutableStateOf(false) }
    
    val birthDateValue = birthDateField.value.text
    val phoneNumberValue = phoneNumberField.value.text

    val isEmailValid = remember(emailField.value) {
        emailField.value.matches(Regex("^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$"))
    }

    val isBirthDateValid = remember(birthDateValue) {
        isValidUiBirthDate(birthDateValue)
    }

    // Keyed on both the text and the country code, so switching codes re-checks text already
    // typed. For example, "(11) 91234-5678" passes for "+55" but fails for "+1", whose first group
    // needs three digits. Any unlisted code accepts text of 8 or more characters.
    val isPhoneNumberValid = remember(phoneNumberValue, countryCode.value) {
        when (countryCode.value) {
            "+55" -> phoneNumberValue.matches(Regex("^\\(\\d{2}\\) \\d{5}-\\d{4}$"))
            "+1" -> phoneNumberValue.matches(Regex("^\\(\\d{3}\\) \\d{3}-\\d{4}$"))
            "+351" -> phoneNumberValue.matches(Regex("^\\d{9}$"))
            else -> phoneNumberValue.length >= 8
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
            // SignUpForm returns a composable lambda, and the trailing () invokes it right away.
            SignUpForm(
                isEmailValid, birthDateValue, isBirthDateValid, phoneNumberValue, isPhoneNumberValid,
                viewModel, onNavigateToSignIn, firstNameField, lastNameField, emailField, birthDateField,
                showCountryCodeMenu, countryCode, phoneNumberField, state
            )()
        }
    }

    // Success Dialog
    if (showSuccessDialog) {
        // onDismissRequest does nothing, so only the button closes the dialog. The button clears
        // the flag before navigating.
        AlertDialog(
            onDismissRequest = { /* Don't dismiss on outside tap */ },
            confirmButton = {
                Button(onClick = { 
                    showSuccessDialog = false
                    onNavigateToConfirmEmail(emailField.value)
                }) {
                    SignUpSuccessButtonLabel()
                }
            },
            title = { SignUpSuccessTitle() },
            text = { SignUpSuccessText() }
        )
    }

    // React to state changes via LaunchedEffect in Composable scope
    LaunchedEffect(state.value) {
        // The effect restarts whenever the state value changes. States other than SignUpInitiated
        // leave the flag alone, so an open dialog stays until confirmed.
        when (state.value) {
            is AuthState.SignUpInitiated -> {
                showSuccessDialog = true
            }
            else -> {}
        }
    }
}

/**
 * Delegates to the String overload from utils. The cursor is moved to the end because formatting
 * can change the text length.
 */
internal fun formatBirthDateInput(input: TextFieldValue): TextFieldValue {
    val newText = formatBirthDateInput(input.text)
    return TextFieldValue(
        text = newText,
        selection = TextRange(newText.length)
    )
}

/**
 * Non-digits are stripped and the mask is rebuilt from scratch, which is why the cursor goes to
 * the end. For unknown codes the raw text is kept as typed, non-digits included.
 */
internal fun formatPhoneInput(input: TextFieldValue, countryCode: String): TextFieldValue {
    val digits = input.text.filter { it.isDigit() }
    val newText = when (countryCode) {
        "+55" -> {
            val part = digits.take(11)
            when {
                // More than 7 digits split as 2/5/rest, so "11912345678" becomes "(11)
                // 91234-5678". With 3 to 7 digits only the area code is wrapped, so "119" becomes
                // "(11) 9". With 2 or fewer, the digits pass through unchanged.
                part.length > 7 -> "(${part.substring(0, 2)}) ${part.substring(2, 7)}-${part.substring(7)}"
                part.length > 2 -> "(${part.substring(0, 2)}) ${part.substring(2)}"
                else -> part
            }
        }
        "+1" -> {
            val part = digits.take(10)
            when {
                // Splits as 3/3/rest, so "5551234" becomes "(555) 123-4". take(10) stops input
                // after "(555) 123-4567".
                part.length > 6 -> "(${part.substring(0, 3)}) ${part.substring(3, 6)}-${part.substring(6)}"
                part.length > 3 -> "(${part.substring(0, 3)}) ${part.substring(3)}"
                else -> part
            }
        }
        "+351" -> {
            // Portugal: no special formatting, just limit to 9 digits
            digits.take(9)
        }
        else -> input.text
    }
    return TextFieldValue(
        text = newText,
        selection = TextRange(newText.length)
    )
}

/**
 * These three private composables supply the success dialog's title, body and button label.
 */
@Composable
private fun SignUpSuccessTitle() {
    Text("Código enviado!", fontWeight = FontWeight.Bold)
}

@Composable
private fun SignUpSuccessText() {
    Text("Enviamos um código de confirmação para o seu email. Use-o na próxima tela para ativar sua conta.")
}

@Composable
private fun SignUpSuccessButtonLabel() {
    Text("Continuar")
}
