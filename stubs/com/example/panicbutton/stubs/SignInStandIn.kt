package com.example.panicbutton.stubs

import android.accounts.AccountManager
import android.content.Context
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for Google sign-in (no machine here reaches Google): a Robolectric shadow of
 * GoogleAuthUtil, named in robolectric.properties. getToken hands out a token for an account of
 * type com.google that the device's AccountManager holds and refuses any other; clearToken
 * revokes one. DriveStandIn asks here whose a token is.
 */
@Implements(GoogleAuthUtil::class)
class SignInStandIn {
    companion object {
        private val owners = HashMap<String, String>()

        @Synchronized
        fun owner(token: String?): String? = owners[token]

        @JvmStatic
        @Implementation
        @Synchronized
        fun getToken(context: Context, accountName: String?, scope: String): String {
            if (AccountManager.get(context).getAccountsByType("com.google").none { it.name == accountName }) {
                throw GoogleAuthException("No such account on this device: $accountName")
            }
            return owners.entries.firstOrNull { it.value == accountName }?.key
                ?: UUID.randomUUID().toString().also { owners[it] = accountName!! }
        }

        @JvmStatic
        @Implementation
        @Synchronized
        fun clearToken(context: Context, token: String) {
            owners.remove(token)
        }
    }
}
