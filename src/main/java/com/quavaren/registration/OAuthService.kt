/*
 * Retrofit calls to an OAuth token endpoint whose URL the caller supplies. Both calls are
 * form-encoded POSTs with an Authorization header, which `buildClientAuth` formats as HTTP Basic.
 * `getToken` exchanges an authorization code together with its PKCE verifier, and `refreshToken`
 * exchanges a refresh token. Gson parses replies into `TokenResponse`, whose `toString` masks the
 * tokens.
 */
package com.quavaren.registration

import android.util.Base64
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

internal interface OAuthService {
    /**
     * Returns the raw `Response`, so callers must check the HTTP status themselves; `body()` is
     * only parsed for successful replies.
     */
    @FormUrlEncoded
    @POST
    suspend fun refreshToken(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Field("client_id") client_id: String,
        @Field("grant_type") grant_type: String,
        @Field("refresh_token") refresh_token: String
    ): Response<TokenResponse>

    @FormUrlEncoded
    @POST
    suspend fun getToken(
        @Url url: String,
        @Header("Authorization") authorization: String,
        @Field("client_id") client_id: String,
        @Field("grant_type") grant_type: String,
        @Field("redirect_uri") redirect_uri: String,
        @Field("code") code: String,
        @Field("code_verifier") code_verifier: String
    ): Response<TokenResponse>

    @Keep
    data class TokenResponse(
        @SerializedName("access_token")
        val accessToken: String? = null,
        @SerializedName("refresh_token")
        val refreshToken: String? = null,
        @SerializedName("id_token")
        val idToken: String? = null,
        @SerializedName("token_type")
        val tokenType: String? = null,
        val scope: String? = null,
        val error: String? = null,
        @SerializedName("error_description")
        val errorDescription: String? = null
    ) {
        // Token values are masked, only their lengths are shown
        override fun toString(): String =
            "TokenResponse(accessToken=${accessToken?.let { "HIDDEN(${it.length})" }}" +
                ", refresh_token=${refreshToken?.let { "HIDDEN(${it.length})" }}" +
                ", id_token=${idToken?.let { "HIDDEN(${it.length})" }}" +
                ", token_type=$tokenType" +
                ", scope=$scope" +
                ", error=$error" +
                ", errorDescription=$errorDescription)"
    }

    companion object {
        /**
         * Example: client `app` with a null secret encodes `app:` and gives `Basic YXBwOg==`.
         * `NO_WRAP` stops line breaks being inserted into the header value.
         */
        fun buildClientAuth(client_id: String, secret: String?): String =
            Base64.encodeToString(
                "$client_id:${secret.orEmpty()}".toByteArray(),
                Base64.NO_WRAP
            ).let { "Basic $it" }
    }
}
