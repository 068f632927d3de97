/*
 * Draws a two-step onboarding screen: first a Google sign-in button, then a username and school
 * form for an account the view model does not yet know. The remembered googleUser state picks the
 * step. Sign-in sets it only when viewModel.checkUserExists returns false; for an existing user it
 * calls viewModel.login with the id instead. The form hands the Google id, username and school to
 * the onRegister callback inside a coroutine from rememberCoroutineScope. Failures in either step
 * appear as toasts, and AppIconDecoration draws the logo above both steps.
 */
package com.example.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.auth.GoogleAuthHelper
import com.example.auth.GoogleUser

import kotlinx.coroutines.launch

@Composable
fun AppIconDecoration(modifier: Modifier = Modifier) {
    // A fixed 100 dp box filled with the theme's primary color and clipped to its medium shape,
    // centring a 60 dp white icon, so the logo keeps one size wherever it is placed.
    Box(
        modifier = modifier
            .size(100.dp)
            .background(MaterialTheme.colorScheme.primary, MaterialTheme.shapes.medium),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            painter = painterResource(android.R.drawable.ic_dialog_email),
            contentDescription = "Chat Logo",
            modifier = Modifier.size(60.dp),
            tint = Color.White
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RegistrationScreen(
    viewModel: ChatViewModel,
    onRegister: suspend (String, String, String) -> Unit
) {
    // Null keeps the sign-in step on screen, and a non-null value switches composition to the
    // registration form; nothing in this screen sets it back to null.
    var googleUser by remember { mutableStateOf<GoogleUser?>(null) }
    var username by remember { mutableStateOf("") }
    var selectedSchool by remember { mutableStateOf("") }
    // A fixed list of five dropdown choices, built again on each recomposition because it is not
    // remembered.
    val schools = listOf("Whitestone School", "Manhattan NY School", "The Bronx School", "Douglaston PreSchool", "Jamaica NY")
    var isDropdownExpanded by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // Coroutines launched here are cancelled when this composable leaves composition, so a pending
    // sign-in or onRegister call stops if the screen is removed.
    val scope = rememberCoroutineScope()
    // While true, the sign-in button is disabled and shows a spinner instead of its label, which
    // blocks a second request during the first.
    var isSigningIn by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        AppIconDecoration()
        Spacer(Modifier.height(24.dp))
        Text("Welcome to QSACTalk", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(32.dp))

        if (googleUser == null) {
            Text("Sign in with your Google Account to continue.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(32.dp))
            Button(
                onClick = {
                    val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
                    // Sign-in is skipped while the web client id is not configured
                    if (webClientId == "your_web_client_id_here" || webClientId.isEmpty()) {
                        return@Button
                    }
                    isSigningIn = true
                    scope.launch {
                        try {
                            // A null result is treated as failure or cancellation, and a thrown
                            // exception goes to the catch block below.
                            val user = GoogleAuthHelper.signInWithGoogle(context, webClientId)
                            if (user != null) {
                                // A known id goes straight to viewModel.login and googleUser stays
                                // null, so this screen does not switch to the form for that
                                // account.
                                val userExists = viewModel.checkUserExists(user.id)
                                if (userExists) {
                                    viewModel.login(user.id)
                                } else {
                                    googleUser = user
                                }
                            } else {
                                Toast.makeText(context, "Sign in failed or cancelled", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            // Only a message containing "failure response" gets the setup hint,
                            // and any other message is shown as is; a null message makes the safe
                            // call yield null, which is not true, so the toast reads "Error:
                            // null".
                            val errorMsg = if (e.message?.contains("failure response") == true) {
                                "Google Sign-In Error. Did you add the SHA-1 to Firebase and set a Support Email?"
                            } else {
                                "Error: ${e.message}"
                            }
                            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show()
                        } finally {
                            // Running this in finally turns the button back on after success, a
                            // null result or an exception alike.
                            isSigningIn = false
                        }
                    }
                },
                enabled = !isSigningIn
            ) {
                if (isSigningIn) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                } else {
                    Text("Sign In with Google")
                }
            }
        } else {
            Text("Choose your Username", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text("Once chosen, it cannot be changed.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            
            Spacer(Modifier.height(16.dp))
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Username") }
            )
            Spacer(Modifier.height(16.dp))
            ExposedDropdownMenuBox(
                expanded = isDropdownExpanded,
                onExpandedChange = { isDropdownExpanded = it }
            ) {
                // This read-only field is the dropdown's anchor and shows placeholder text while
                // selectedSchool is empty; menuAnchor ties taps on it to onExpandedChange.
                OutlinedTextField(
                    value = if (selectedSchool.isEmpty()) "Select School Location" else selectedSchool,
                    onValueChange = {},
                    readOnly = true,
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = isDropdownExpanded) },
                    colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .menuAnchor(MenuAnchorType.PrimaryEditable, true)
                )
                ExposedDropdownMenu(
                    expanded = isDropdownExpanded,
                    onDismissRequest = { isDropdownExpanded = false }
                ) {
                    // Picking an entry stores the school and closes the menu; onDismissRequest
                    // closes it without changing the choice.
                    schools.forEach { school ->
                        DropdownMenuItem(
                            text = { Text(school) },
                            onClick = {
                                selectedSchool = school
                                isDropdownExpanded = false
                            }
                        )
                    }
                }
            }
            
            Spacer(Modifier.height(32.dp))
            Button(
                onClick = {
                    if (username.isNotBlank() && selectedSchool.isNotBlank()) {
                        scope.launch {
                            try {
                                // The !! depends on this button being composed only in the branch
                                // where googleUser is non-null. The username is passed as typed,
                                // without trimming, and errors from the callback are shown as a
                                // toast instead of crashing the scope.
                                onRegister(googleUser!!.id, username, selectedSchool)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Toast.makeText(context, "Registration failed: ${e.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = username.isNotBlank() && selectedSchool.isNotBlank()
            ) {
                Text("Join QSACTalk")
            }
        }
    }
}
