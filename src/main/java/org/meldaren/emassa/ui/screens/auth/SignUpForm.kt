/*
 * Renders the signup screen in Compose and passes a completed form to AuthViewModel.sendSignUpOTP.
 * Raw field text lives in MutableState holders supplied by the caller, and the fields write to
 * them on each keystroke. The validity flags and the birth-date and phone strings arrive as fixed
 * constructor values. Birth-date and phone edits go through formatBirthDateInput and
 * formatPhoneInput before being stored, and the country-code picker shares its state holders with
 * CountryCodeMenuContent. authState adds a spinner or an error line above the submit button, which
 * is enabled only while every field check passes.
 */
package org.meldaren.emassa.ui.screens.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.DropdownMenu
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.meldaren.emassa.R
import org.meldaren.emassa.viewmodel.AuthState
import org.meldaren.emassa.viewmodel.AuthViewModel

/**
 * The top-level signup layout: signup image, name/email/birth-date/phone
 * fields, country picker, form validation, and the submit button with its
 * loading/error states.
 */
internal class SignUpForm(
    private val isEmailValid: Boolean,
    private val birthDate: String,
    private val isBirthDateValid: Boolean,
    private val phone: String,
    private val isPhoneValid: Boolean,
    private val viewModel: AuthViewModel,
    private val onNavigateToSignIn: () -> Unit,
    private val firstNameState: MutableState<String>,
    private val lastNameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val birthDateFieldState: MutableState<TextFieldValue>,
    private val showCountryCodeMenuState: MutableState<Boolean>,
    private val countryCodeState: MutableState<String>,
    private val phoneFieldState: MutableState<TextFieldValue>,
    private val authState: State<AuthState>
) {
    /**
     * Draws the whole form and must be called from a composable context. Because it reads the
     * state holders' values during composition, it recomposes when any of them changes.
     */
    @Composable
    operator fun invoke() {
        // Vertical scrolling keeps the lower fields and the button reachable when the screen or
        // keyboard leaves less height than the content needs.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(R.drawable.signup_image),
                contentDescription = "Signup Image",
                modifier = Modifier
                    .size(100.dp)
                    .padding(bottom = 8.dp)
            )
            Text(
                "Criar Conta",
                color = MaterialTheme.colors.primary,
                fontSize = 28.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "Preencha os dados para se cadastrar",
                color = Color.Gray,
                fontSize = 14.sp
            )
            Spacer(Modifier.height(24.dp))

            // The error outline appears only for a non-blank name shorter than 2 characters. "A"
            // is flagged, while an empty field shows no error but still keeps isFormValid false.
            OutlinedTextField(
                value = firstNameState.value,
                onValueChange = { firstNameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nome *") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                isError = firstNameState.value.isNotBlank() && firstNameState.value.length < 2,
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))

            // The rule is the same as for the first name, and both names must reach 2 characters
            // before the button is enabled.
            OutlinedTextField(
                value = lastNameState.value,
                onValueChange = { lastNameState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Sobrenome *") },
                leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                isError = lastNameState.value.isNotBlank() && lastNameState.value.length < 2,
                singleLine = true
            )
            Spacer(Modifier.height(12.dp))

            // The text is read live from emailState, but isEmailValid is a constructor value. The
            // outline therefore reflects the validity the caller computed when it built this form.
            OutlinedTextField(
                value = emailState.value,
                onValueChange = { emailState.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Email *") },
                leadingIcon = { Icon(Icons.Default.Email, contentDescription = null) },
                isError = emailState.value.isNotBlank() && !isEmailValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true
            )
            // This uses the same condition as isError above, so the red outline and the message
            // always appear together.
            if (emailState.value.isNotBlank() && !isEmailValid) {
                Text(
                    "Email inválido",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 4.dp),
                    color = MaterialTheme.colors.error,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(12.dp))

            // The field stores the TextFieldValue returned by formatBirthDateInput, not the raw
            // input, so its text and selection are whatever that function produces. The error
            // check reads the separate birthDate string, not this field.
            OutlinedTextField(
                value = birthDateFieldState.value,
                onValueChange = { input -> birthDateFieldState.value = formatBirthDateInput(input) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Data de Nascimento *") },
                placeholder = { Text("DD/MM/AAAA") },
                leadingIcon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                isError = birthDate.isNotBlank() && !isBirthDateValid,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            if (birthDate.isNotBlank() && !isBirthDateValid) {
                Text(
                    "Data inválida (use DD/MM/AAAA)",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 4.dp),
                    color = MaterialTheme.colors.error,
                    fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(12.dp))

            // Country code picker next to the phone number field
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Box wraps the button and the menu so that the DropdownMenu is anchored to the
                // country-code button.
                Box {
                    // Each click flips the menu open or closed. The fixed 110dp width plus the 8dp
                    // row spacing is the space the phone field's weight(1f) leaves out of the row.
                    OutlinedButton(
                        onClick = { showCountryCodeMenuState.value = !showCountryCodeMenuState.value },
                        modifier = Modifier
                            .width(110.dp)
                            .height(56.dp)
                    ) {
                        CountryCodeIconContent(countryCodeState)
                    }
                    // Tapping outside closes the menu by clearing the flag. CountryCodeMenuContent
                    // also receives the flag, the selected code and the phone field state.
                    DropdownMenu(
                        expanded = showCountryCodeMenuState.value,
                        onDismissRequest = { showCountryCodeMenuState.value = false }
                    ) {
                        CountryCodeMenuContent(countryCodeState, phoneFieldState, showCountryCodeMenuState)
                    }
                }
                // formatPhoneInput receives the current country code together with each edit, and
                // its result replaces the stored field value. The placeholder from
                // PhoneHintContent is also driven by the selected country code.
                OutlinedTextField(
                    value = phoneFieldState.value,
                    onValueChange = { input ->
                        phoneFieldState.value = formatPhoneInput(input, countryCodeState.value)
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Telefone *") },
                    placeholder = { PhoneHintContent(countryCodeState) },
                    leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                    isError = phone.isNotBlank() && !isPhoneValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true
                )
            }
            // This mirrors the phone field's isError condition, which uses the constructor's phone
            // string and isPhoneValid.
            if (phone.isNotBlank() && !isPhoneValid) {
                Text(
                    "Telefone inválido para o país selecionado",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, top = 4.dp),
                    color = MaterialTheme.colors.error,
                    fontSize = 12.sp
                )
            }
            // The two consecutive spacers add 20dp in total before the required-fields note.
            Spacer(Modifier.height(12.dp))
            Spacer(Modifier.height(8.dp))
            Text(
                "* Campos obrigatórios",
                modifier = Modifier.fillMaxWidth(),
                color = Color.Gray,
                fontSize = 12.sp
            )
            Spacer(Modifier.height(24.dp))

            // Loading shows a spinner and Error shows its message above the button. Any other
            // state adds nothing. The button stays visible in every state, and its enabled flag
            // does not depend on authState.
            when (val current = authState.value) {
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

            // This is recomputed on every composition. It follows the per-field error rules but
            // also rejects blank fields, which those rules leave unflagged. For example, names
            // "Ana" and "Li" with a valid email, date and phone give true, while a last name of
            // "L" gives false.
            val isFormValid = firstNameState.value.isNotBlank() &&
                firstNameState.value.length >= 2 &&
                lastNameState.value.isNotBlank() &&
                lastNameState.value.length >= 2 &&
                emailState.value.isNotBlank() && isEmailValid &&
                birthDate.isNotBlank() && isBirthDateValid &&
                phone.isNotBlank() && isPhoneValid

            // onClick checks isFormValid again even though enabled already depends on it, so
            // nothing is sent unless the same condition holds.
            Button(
                onClick = {
                    if (isFormValid) {
                        // Full number: country code followed by the digits of the phone field
                        val fullPhone = countryCodeState.value +
                            phoneFieldState.value.text.filter { it.isDigit() }
                        // Arguments go in the order email, first name, last name, birth date,
                        // phone. The birth date passed is the constructor's birthDate string, not
                        // the text of birthDateFieldState. For example, a code of "+55" and a
                        // field of "(11) 91234-5678" give fullPhone "+5511912345678".
                        viewModel.sendSignUpOTP(
                            emailState.value,
                            firstNameState.value,
                            lastNameState.value,
                            birthDate,
                            fullPhone
                        )
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = isFormValid
            ) {
                // The label is the only content of the button, so its loading feedback comes
                // solely from the spinner drawn above it.
                Text("Cadastrar")
            }
            Spacer(Modifier.height(16.dp))
            // Going to sign-in is left entirely to the caller's callback, and this form changes
            // none of its state holders when the button is tapped.
            TextButton(onClick = onNavigateToSignIn) {
                Text("Já tem uma conta? Entrar")
            }
        }
    }
}
