/*
 * Runs one Google sign-in through the Credential Manager and reduces the outcome to a GoogleUser
 * or null. A Google ID option for the given server client id goes into a credential request. Only
 * a Google ID token credential is parsed, and its id becomes the GoogleUser. Cancellation, no
 * usable account and any other credential type all end in null, so callers only tell null from a
 * user.
 */
package com.example.auth

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

object GoogleAuthHelper {
    /**
     * Asks the Credential Manager for a Google ID token issued for webClientId. Returns null when
     * the user cancels or no account can give one; any other failure is thrown to the caller.
     */
    suspend fun signInWithGoogle(context: Context, webClientId: String): GoogleUser? {
        // Filtering by authorized accounts is off, so every Google account on the device is
        // offered, not only ones that already used this client id.
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val credential = try {
            CredentialManager.create(context).getCredential(context, request).credential
        } catch (e: GetCredentialCancellationException) {
            return null
        } catch (e: NoCredentialException) {
            return null
        }
        // createFrom below can only parse Google ID token data, so any other credential kind
        // returns null here instead of reaching it.
        if (credential !is CustomCredential || credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            return null
        }
        return GoogleUser(GoogleIdTokenCredential.createFrom(credential.data).id)
    }
}
