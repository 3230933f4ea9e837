/*
 * Reads the OAuth registration settings from the JSON config once, at construction, and passes
 * them to a new OAuthClient each time a registration client is requested. The required settings
 * are the auth and token endpoints, redirect URI, scope and client ID. If any of them is absent,
 * construction throws IllegalArgumentException, so a bad config fails when the object is built
 * rather than at login. Optional values stay nullable and are passed through unchanged.
 */
package com.quavaren.wallaby.api

import androidx.fragment.app.FragmentActivity

import com.google.gson.JsonObject
import com.quavaren.registration.OAuthClient
import com.quavaren.registration.RegistrationClient
import com.quavaren.registration.RegistrationFeatureProvider
import com.quavaren.wallaby.feature.Registration

internal class OAuth(json: JsonObject) : Api(ApiType.OAUTH, json), RegistrationApi {
    private val showOnLaunch: Boolean = getSettingsBoolean("show_on_launch", true)

    /**
     * Only a null result falls back to the fixed URL; an empty base_url string is kept as it is.
     */
    private val baseUrl = getSettingString("base_url") ?: "https://data.example/"
    private val authEndpoint: String
    private val tokenEndpoint: String
    private val endSessionEndpoint: String?
    private val redirectUri: String
    private val postLogoutUri: String?
    private val scope: String
    private val clientId: String
    private val clientSecret: String?
    private val isClientAuthUsed: Boolean
    private val isPkceUsed: Boolean
    private val loggedInMessage: String?
    private val validDays: String?

    init {
        authEndpoint = getSettingString("auth_endpoint") ?: throw IllegalArgumentException("missing auth endpoint")
        tokenEndpoint = getSettingString("token_endpoint") ?: throw IllegalArgumentException("missing token endpoint")
        // ifEmpty maps an empty string to null, so an empty setting is treated the same as an
        // absent one; postLogoutUri below follows the same rule.
        endSessionEndpoint = getSettingString("end_session_endpoint")?.ifEmpty { null }
        redirectUri = getSettingString("redirect_uri") ?: throw IllegalArgumentException("missing redirect uri")
        postLogoutUri = getSettingString("post_logout_uri")?.ifEmpty { null }
        scope = getSettingString("scope") ?: throw IllegalArgumentException("missing auth scope")
        clientId = getSettingString("client_id") ?: throw IllegalArgumentException("missing client id")
        clientSecret = getSettingString("client_secret")
        // The fallback is true only when a non-empty client secret is configured, so a config that
        // has a secret turns client auth on unless use_client_auth says otherwise.
        isClientAuthUsed = getSettingsBoolean("use_client_auth", !clientSecret.isNullOrEmpty())
        isPkceUsed = getSettingsBoolean("use_pkce", false)
        loggedInMessage = getSettingString("logged_in_message")
        validDays = getSettingString("valid_days")
    }

    /**
     * A new OAuthClient is built on every call. The arguments are positional, so their order must
     * match the OAuthClient constructor.
     */
    override fun getClient(
        activity: FragmentActivity,
        featureProvider: RegistrationFeatureProvider,
        registration: Registration?
    ): RegistrationClient {
        return OAuthClient(
            activity,
            featureProvider,
            registration,
            showOnLaunch,
            baseUrl,
            authEndpoint,
            tokenEndpoint,
            endSessionEndpoint,
            redirectUri,
            postLogoutUri,
            scope,
            clientId,
            clientSecret,
            isClientAuthUsed,
            isPkceUsed,
            loggedInMessage,
            validDays
        )
    }
}
