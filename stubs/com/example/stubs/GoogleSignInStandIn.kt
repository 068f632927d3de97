/*
 * STAND-IN for Google's sign-in service (Google Play services' credential provider), which cannot
 * run here. A Robolectric shadow of the framework CredentialManager, registered for every run in
 * src/test/resources/robolectric.properties: getCredential answers with a Google ID token for the
 * account that the run names (the system property signin.account, or a test setting account),
 * and with "no credential" when none is named.
 */
package com.example.stubs

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleSignInStandIn {
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>
    ) {
        val id = account
        // Unlike the framework method, which asks the credential providers matching the request
        // and can be cancelled, this shadow ignores request and cancellationSignal and answers
        // from account alone.
        executor.execute {
            if (id == null) {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No account chosen"))
            } else {
                val google = GoogleIdTokenCredential.Builder().setId(id).setIdToken("id-token-$id").build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        /** The account that sign-in answers with; null answers "no credential". */
        @JvmStatic
        var account: String? = System.getProperty("signin.account")
    }
}
