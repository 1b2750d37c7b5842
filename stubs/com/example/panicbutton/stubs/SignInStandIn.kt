package com.example.panicbutton.stubs

import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google sign-in: a Robolectric shadow of GoogleAuthUtil (robolectric.properties)
 * handing out a token for a com.google account the device holds, refusing any other.
 */
@Implements(GoogleAuthUtil::class)
class SignInStandIn {
    companion object {
        @JvmStatic
        @Implementation
        fun getToken(context: Context, accountName: String?, scope: String): String {
            if (AccountManager.get(context).getAccountsByType("com.google").none { it.name == accountName }) {
                throw GoogleAuthException("No such account on this device: $accountName")
            }
            return UUID.randomUUID().toString()
        }
    }
}
