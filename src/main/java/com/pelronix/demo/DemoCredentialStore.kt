/*
 * Keeps up to five business accounts tied to one business URL, device code and platform. They are
 * stored as version-2 JSON, encrypted with an AES-GCM key held in AndroidKeyStore, and saved in
 * base64 in private preferences. Each public call holds the instance lock and follows readSet,
 * then a change, then writeSet: readSet decrypts and parses, and writeSet serializes and encrypts.
 * A different binding, an unreadable payload, an unknown version or a decryption failure wipes the
 * stored data instead of returning part of it. A version-1 payload is read as a single account and
 * is saved as version 2 on the next write.
 */
package com.pelronix.demo

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Demo-only persistence of up to five business accounts, sealed with an AndroidKeyStore AES-GCM key.
 */
internal class DemoCredentialStore(
    context: Context,
) {
    /**
     * Only the keys "iv" and "sealed" are written here, and clearAll erases the whole file,
     * keystore key excepted.
     */
    private val preferences =
        context.getSharedPreferences("demo_business_session", Context.MODE_PRIVATE)
    /**
     * seal may delete and regenerate the key under this alias, after which earlier ciphertext can
     * no longer be decrypted.
     */
    private val keyAlias = "com.pelronix.demo.business-session.v1"
    /**
     * Bound into both encryption and decryption; if it changes, existing ciphertext fails
     * authentication and unseal wipes it.
     */
    private val aad = "pelronix-demo-business-session-v1".toByteArray(Charsets.UTF_8)

    /**
     * Returns null when nothing is stored or when activeUserId names no surviving account, for
     * example one dropped because it expired.
     */
    fun read(businessUrl: String, deviceCode: String, platform: String): DemoStoredBusinessAccount? =
        synchronized(this) {
            val stored = readSet(businessUrl, deviceCode, platform) ?: return null
            stored.accounts.firstOrNull { it.session.userId == stored.activeUserId }
        }

    /** True while no account is sealed here, whatever its binding: a start then has nothing to restore. */
    fun isEmpty(): Boolean = synchronized(this) { !preferences.contains("sealed") }

    /**
     * A binding mismatch returns an empty list, and readSet has already wiped storage by then.
     */
    fun accounts(businessUrl: String, deviceCode: String, platform: String): List<DemoStoredBusinessAccount> =
        synchronized(this) { readSet(businessUrl, deviceCode, platform)?.accounts ?: emptyList() }

    /**
     * Returns false without touching storage for an invalid account; otherwise the account goes
     * first and becomes active.
     */
    fun write(
        businessUrl: String,
        deviceCode: String,
        platform: String,
        account: DemoStoredBusinessAccount,
    ): Boolean = synchronized(this) {
        if (!valid(account)) return false
        val existing = readSet(businessUrl, deviceCode, platform)?.accounts.orEmpty()
        val retained = existing.firstOrNull { it.session.userId == account.session.userId }
        // Values already stored for the same userId win over incoming ones, so logging in again
        // keeps the cached conversations; updateConversations is the way to replace them.
        val selected = account.copy(
            conversationSnapshot = retained?.conversationSnapshot ?: account.conversationSnapshot,
            mediaCacheNamespace = retained?.mediaCacheNamespace ?: account.mediaCacheNamespace,
        )
        // The new account comes first, then the others in their stored order, minus expired ones;
        // with existing [A,B,C,D,E], writing F gives [F,A,B,C,D].
        val merged = (listOf(selected) + existing.filterNot { it.session.userId == account.session.userId })
            .filter(::valid)
            .take(5)
        writeSet(
            businessUrl = businessUrl,
            deviceCode = deviceCode,
            platform = platform,
            stored = DemoStoredAccountSet(account.session.userId, merged),
        )
    }

    fun updateConversations(
        businessUrl: String,
        deviceCode: String,
        platform: String,
        userId: String,
        expectedToken: String,
        snapshot: String,
        mediaNamespace: String,
    ): Unit = synchronized(this) {
        val set = readSet(businessUrl, deviceCode, platform) ?: return
        // Skips the write when the stored token for that userId differs, so a snapshot built under
        // a session that was replaced meanwhile is dropped.
        if (set.accounts.none { it.session.userId == userId && it.session.accessToken == expectedToken }) return
        val updated = set.accounts.map {
            if (it.session.userId == userId) {
                it.copy(conversationSnapshot = snapshot, mediaCacheNamespace = mediaNamespace)
            } else {
                it
            }
        }
        writeSet(businessUrl, deviceCode, platform, set.copy(accounts = updated))
    }

    /**
     * Only an unexpired stored account can become active, and the account is returned only when
     * the save succeeded.
     */
    fun select(businessUrl: String, deviceCode: String, platform: String, userId: String): DemoStoredBusinessAccount? =
        synchronized(this) {
            val set = readSet(businessUrl, deviceCode, platform) ?: return null
            val selected = set.accounts.firstOrNull { it.session.userId == userId && valid(it) } ?: return null
            val ok = writeSet(businessUrl, deviceCode, platform, set.copy(activeUserId = userId))
            selected.takeIf { ok }
        }

    /**
     * Expired accounts go as well; if none remain, storage is wiped, and if the active one was
     * removed, the first remaining becomes active.
     */
    fun remove(businessUrl: String, deviceCode: String, platform: String, userId: String): Unit = synchronized(this) {
        val set = readSet(businessUrl, deviceCode, platform) ?: return
        val remaining = set.accounts.filterNot { it.session.userId == userId }.filter(::valid)
        if (remaining.isEmpty()) {
            clearAll()
        } else {
            val active = if (set.activeUserId == userId) remaining.first().session.userId else set.activeUserId
            writeSet(businessUrl, deviceCode, platform, DemoStoredAccountSet(active, remaining))
        }
    }

    /**
     * The lock is reentrant, so readSet and unseal can call this while a public method already
     * holds it.
     */
    fun clearAll() {
        synchronized(this) {
            preferences.edit().clear().commit()
        }
    }

    /**
     * Decrypts, parses, checks the binding and upgrades version 1; every rejected payload is wiped
     * before returning null.
     */
    private fun readSet(businessUrl: String, deviceCode: String, platform: String): DemoStoredAccountSet? {
        val plaintext = unseal() ?: return null
        val raw = try {
            JSONObject(String(plaintext, Charsets.UTF_8))
        } catch (e: Exception) {
            clearAll()
            return null
        } finally {
            // Runs after parsing, whether it succeeded or not, so the decrypted bytes are zeroed
            // on both paths.
            plaintext.fill(0)
        }
        if (raw.optString("businessUrl") != businessUrl.normalized() ||
            raw.optString("deviceCode") != deviceCode ||
            raw.optString("platform") != platform
        ) {
            clearAll()
            return null
        }
        // Version 1 holds one session at the top level; it becomes an account whose login and
        // display name are the userId, with no avatar.
        if (raw.optInt("version") == 1) {
            val session = session(raw) ?: run {
                clearAll()
                return null
            }
            val account = DemoStoredBusinessAccount(
                loginAccount = session.userId,
                displayName = session.userId,
                avatar = "",
                session = session,
            )
            return DemoStoredAccountSet(session.userId, listOf(account))
        }
        if (raw.optInt("version") != 2) {
            clearAll()
            return null
        }
        // A missing array yields no accounts and so a wipe below.
        val array = raw.optJSONArray("accounts") ?: JSONArray()
        val accounts = buildList {
            for (index in 0 until array.length()) {
                // Entries that are not objects, or whose session is invalid or expired, are
                // skipped rather than failing the whole set.
                val item = array.optJSONObject(index) ?: continue
                val session = session(item) ?: continue
                add(
                    DemoStoredBusinessAccount(
                        loginAccount = item.optString("loginAccount").trim().ifEmpty { session.userId },
                        displayName = item.optString("displayName").trim().ifEmpty {
                            item.optString("loginAccount").trim().ifEmpty { session.userId }
                        },
                        avatar = item.optString("avatar").trim().let { value -> if (value == "null") "" else value },
                        session = session,
                        imSession = demoCachedImSession(
                            raw = item.optJSONObject("imSession"),
                            userId = session.userId,
                            deviceCode = deviceCode,
                            platform = platform,
                            now = System.currentTimeMillis(),
                        ),
                        conversationSnapshot = item.optJSONArray("conversationSnapshot")?.toString(),
                        mediaCacheNamespace = item.optString("mediaCacheNamespace")
                            .takeIf { it.matches(Regex("[0-9a-f]{64}")) },
                    ),
                )
            }
        }.distinctBy { it.session.userId }.take(5)
        if (accounts.isEmpty()) {
            clearAll()
            return null
        }
        val rawActive = raw.optString("activeUserId")
        // A blank value falls back to the first account, but a non-blank id missing from the list
        // is kept, so read then returns null.
        val active = rawActive.ifBlank { accounts.first().session.userId }
        return DemoStoredAccountSet(active, accounts)
    }

    /**
     * userId must be digits only, the token must not be blank, and expiresAt must be later than
     * now in milliseconds; a missing expiresAt reads as 0 and fails.
     */
    private fun session(raw: JSONObject): DemoStoredBusinessSession? {
        val session = DemoStoredBusinessSession(
            userId = raw.optString("userId"),
            accessToken = raw.optString("accessToken"),
            expiresAt = raw.optLong("expiresAt"),
        )
        return session.takeIf {
            it.userId.matches(Regex("[0-9]+")) &&
                it.accessToken.isNotBlank() &&
                it.expiresAt > System.currentTimeMillis()
        }
    }

    /**
     * Adds length limits to the session rules and is checked against the current time, so an
     * account can pass now and fail on a later call.
     */
    private fun valid(account: DemoStoredBusinessAccount): Boolean =
        account.loginAccount.isNotBlank() &&
            account.loginAccount.length <= 128 &&
            account.displayName.length <= 128 &&
            account.avatar.length <= 2048 &&
            account.session.userId.matches(Regex("[0-9]+")) &&
            account.session.accessToken.isNotBlank() &&
            account.session.expiresAt > System.currentTimeMillis()

    /**
     * Returns false without touching storage when no valid account remains; otherwise it encrypts
     * with the current key, then retries once with a fresh key.
     */
    private fun writeSet(
        businessUrl: String,
        deviceCode: String,
        platform: String,
        stored: DemoStoredAccountSet,
    ): Boolean {
        val accounts = JSONArray()
        stored.accounts.filter(::valid).take(5).forEach { account ->
            accounts.put(
                JSONObject()
                    .put("loginAccount", account.loginAccount)
                    .put("displayName", account.displayName)
                    .put("avatar", account.avatar)
                    .put("userId", account.session.userId)
                    .put("accessToken", account.session.accessToken)
                    .put("expiresAt", account.session.expiresAt)
                    .put("conversationSnapshot", account.conversationSnapshot?.let(::JSONArray))
                    .put("mediaCacheNamespace", account.mediaCacheNamespace)
                    .put(
                        "imSession",
                        account.imSession?.let { im ->
                            JSONObject()
                                .put("userId", im.userId)
                                .put("accessToken", im.accessToken)
                                .put("deviceCode", im.deviceCode)
                                .put("platform", platform)
                                .put("expiresAt", im.expiresAt)
                        },
                    ),
            )
        }
        if (accounts.length() == 0) return false
        val bytes = JSONObject()
            .put("version", 2)
            .put("businessUrl", businessUrl.normalized())
            .put("deviceCode", deviceCode)
            .put("platform", platform)
            .put("activeUserId", stored.activeUserId)
            .put("accounts", accounts)
            .toString()
            .toByteArray(Charsets.UTF_8)
        return try {
            // The retry deletes and regenerates the key, so only the ciphertext written now can be
            // decrypted afterwards.
            seal(bytes, resetKey = false) || seal(bytes, resetKey = true)
        } finally {
            bytes.fill(0)
        }
    }

    private fun unseal(): ByteArray? {
        // Missing preferences mean nothing is stored, so null is returned without a wipe.
        val encodedIv = preferences.getString("iv", null) ?: return null
        val encodedCipher = preferences.getString("sealed", null) ?: return null
        return runCatching {
            val key = keyStore().getKey(keyAlias, null) as? SecretKey
                ?: error("credential key missing")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)),
            )
            cipher.updateAAD(aad)
            cipher.doFinal(Base64.decode(encodedCipher, Base64.NO_WRAP))
        }.getOrElse {
            // Any key, IV or ciphertext failure wipes the stored credentials.
            clearAll()
            null
        }
    }

    /**
     * Creates the key on first use and returns commit's result; any exception, such as a keystore
     * error, becomes false.
     */
    private fun seal(plaintext: ByteArray, resetKey: Boolean): Boolean = runCatching {
        val store = keyStore()
        if (resetKey && store.containsAlias(keyAlias)) {
            store.deleteEntry(keyAlias)
        }
        val key = (store.getKey(keyAlias, null) as? SecretKey) ?: run {
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed: randomized encryption is required, so the cipher picks a fresh one and
        // cipher.iv reads it back.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        val ciphertext = cipher.doFinal(plaintext)
        preferences.edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("sealed", Base64.encodeToString(ciphertext, Base64.NO_WRAP))
            .commit()
    }.getOrDefault(false)

    /**
     * A keystore instance must be loaded before use, so this loads it on every call.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Removes every trailing slash, so "a//" becomes "a".
     */
    private fun String.normalized(): String = trimEnd('/')
}
