/*
 * Declares a Retrofit client for an account service: sign-up, sign-in, password reset and profile
 * update, each sent as a POST with a JSON body. It also defines the Gson-mapped request and
 * response classes that those calls use. Every call carries an x-api-key header, and updateUser
 * also carries an Authorization header whose value can be built with
 * UpdateUserRequest.authorizationHeader. Each response that has a status exposes isSuccess, which
 * counts every status other than the exact string "failed" as success. @Keep marks the classes and
 * members so that code shrinking leaves them in place for Gson's field-based mapping.
 */
package com.quavaren.registration;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public interface AptivadaService
{
    @Keep
    class NewUser
    {
        @SerializedName("first_name") private final String firstName;
        @Keep @SerializedName("last_name") private final String lastName;
        @Keep private final String email;
        @Keep private final String password;
        @Keep private final String city;
        @Keep private final String state;
        @Keep private final String zip;
        @Keep private final String address;
        @Keep @SerializedName("address_2") private final String address2;
        @Keep private final String birthday;
        @Keep private final String gender;
        @Keep private final Map<String, String> attributes;

        /**
         * The constructor takes no city, state or address values. gender comes from a boolean, so
         * only "F" (female true) or "M" (female false) can ever be sent.
         */
        public NewUser(String firstName, String lastName, String email, String password, String zip, String birthday, boolean female, Map<String, String> attributes)
        {
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
            this.password = password;
            // These fields are set to empty strings rather than left null. Gson skips null fields
            // by default, so this keeps the keys present in the JSON with blank values.
            city = "";
            state = "";
            this.zip = zip;
            address = "";
            address2 = "";
            this.birthday = birthday;
            this.gender = female ? "F" : "M";
            this.attributes = attributes;
        }

        @Keep public String getAddress() {
            return address;
        }

        @Keep public String getAddress2() {
            return address2;
        }

        @Keep public Map<String, String> getAttributes() {
            return attributes;
        }

        @Keep public String getBirthday() {
            return birthday;
        }

        @Keep public String getCity() {
            return city;
        }

        @Keep public String getEmail() {
            return email;
        }

        @Keep public String getFirstName() {
            return firstName;
        }

        @Keep public String getGender() {
            return gender;
        }

        @Keep public String getLastName() {
            return lastName;
        }

        @Keep public String getPassword() {
            return password;
        }

        @Keep public String getState() {
            return state;
        }

        @Keep public String getZip() {
            return zip;
        }
    }

    /**
     * Wraps a NewUser for signUp, giving a body shaped like {"client_id": ..., "user": {...}}.
     */
    @Keep
    class NewUserRequest
    {
        @SerializedName("client_id") private final String clientId;
        @Keep private final NewUser user;

        public NewUserRequest(String clientId, NewUser user)
        {
            this.clientId = clientId;
            this.user = user;
        }

        @Keep public String getClientId() {
            return clientId;
        }

        @Keep public NewUser getUser() {
            return user;
        }
    }

    /**
     * Sign-in body for signIn, sent as {"client_id": ..., "username": ..., "password": ...}.
     */
    @Keep
    class UserCredentials
    {
        @Keep @SerializedName("client_id") private final String clientId;
        @Keep private final String username;
        @Keep private final String password;

        public UserCredentials(String clientId, String username, String password)
        {
            this.clientId = clientId;
            this.username = username;
            this.password = password;
        }

        @Keep public String getClientId() {
            return clientId;
        }

        @Keep public String getPassword() {
            return password;
        }

        @Keep public String getUsername() {
            return username;
        }
    }

    /**
     * Response for both signUp and signIn. It carries the user record, the "access_token" value,
     * and the server's status and message.
     */
    @Keep
    class UserResponse
    {
        @Keep private final User user;
        @Keep @SerializedName("access_token") private final String accessToken;
        @Keep private final String status;
        @Keep private final String message;

        public UserResponse(User user, String accessToken, String status, String message)
        {
            this.user = user;
            this.accessToken = accessToken;
            this.status = status;
            this.message = message;
        }

        @Keep public String getAccessToken() {
            return accessToken;
        }

        @Keep public String getMessage() {
            return message;
        }

        @Keep public String getStatus() {
            return status;
        }

        @Keep public User getUser() {
            return user;
        }

        /**
         * Only the exact status "failed" returns false. A status of "ok", any other string, or a
         * missing status (null) all return true, because the check compares against the literal
         * and never reads status directly.
         */
        @Keep public boolean isSuccess() {
            return !"failed".equals(status);
        }
    }

    /**
     * User record that several responses share. The "user_id" key maps to id, and the other keys
     * map to fields of the same or snake_case names.
     */
    @Keep
    class User
    {
        @SerializedName("user_id") private final String id;
        @Keep private final String user;
        @Keep @SerializedName("first_name") private final String firstName;
        @Keep @SerializedName("last_name") private final String lastName;
        @Keep private final String email;

        public User(String id, String user, String firstName, String lastName, String email) {
            this.id = id;
            this.user = user;
            this.firstName = firstName;
            this.lastName = lastName;
            this.email = email;
        }

        @Keep public String getEmail() {
            return email;
        }

        @Keep public String getFirstName() {
            return firstName;
        }

        @Keep public String getId() {
            return id;
        }

        @Keep public String getLastName() {
            return lastName;
        }

        @Keep public String getUser() {
            return user;
        }
    }

    /**
     * The email value is sent under the key "username", so the body is {"username": email,
     * "client_id": ...}.
     */
    @Keep
    class ResetPasswordRequest
    {
        @Keep @SerializedName("username") private final String email;
        @Keep @SerializedName("client_id") private final String clientId;

        public ResetPasswordRequest(String email, String clientId) {
            this.email = email;
            this.clientId = clientId;
        }

        @Keep public String getClientId() {
            return clientId;
        }

        @Keep public String getEmail() {
            return email;
        }
    }

    /**
     * Response for resetPassword. Here "user" is a plain string, not a User object.
     */
    @Keep
    class ResetPasswordResponse
    {
        @Keep private final String user;
        @Keep private final String status;
        @Keep private final String message;

        public ResetPasswordResponse(String user, String status, String message) {
            this.user = user;
            this.status = status;
            this.message = message;
        }

        @Keep public String getMessage() {
            return message;
        }

        @Keep public String getStatus() {
            return status;
        }

        @Keep public String getUser() {
            return user;
        }

        @Keep public boolean isSuccess() {
            return !"failed".equals(status);
        }
    }

    /**
     * Body for updateUser. Only attributes are supplied by the caller.
     */
    @Keep
    class UpdateUserRequest
    {
        @Keep @SerializedName("client_id") private final String clientId;
        @Keep private final Map<String, String> profile;
        @Keep private final Map<String, String> attributes;

        public UpdateUserRequest(String clientId, Map<String, String> attributes) {
            this.clientId = clientId;
            // profile is always an empty map, so the JSON always carries "profile": {} next to the
            // caller's attributes.
            this.profile = Collections.emptyMap();
            this.attributes = attributes;
        }

        /**
         * Builds the Authorization header value by prefixing the scheme, so token "abc123" becomes
         * "Bearer abc123".
         */
        public static String authorizationHeader(String token) {
            return "Bearer " + token;
        }

        @Keep public Map<String, String> getAttributes() {
            return attributes;
        }

        @Keep public String getClientId() {
            return clientId;
        }

        @Keep public Map<String, String> getProfile() {
            return profile;
        }
    }

    /**
     * Response for updateUser. The updated record arrives under the key "profile" and is read with
     * the same User mapping.
     */
    @Keep
    class UpdateUserResponse
    {
        @Keep private final User profile;
        @Keep private final String status;
        @Keep private final String message;

        public UpdateUserResponse(User profile, String status, String message) {
            this.profile = profile;
            this.status = status;
            this.message = message;
        }

        @Keep public String getMessage() {
            return message;
        }

        @Keep public User getProfile() {
            return profile;
        }

        @Keep public String getStatus() {
            return status;
        }

        @Keep public boolean isSuccess() {
            return !"failed".equals(status);
        }
    }

    /**
     * Maps a JSON object that has a single "user" key onto the shared User class.
     */
    @Keep
    class JwtPayload
    {
        @Keep private final User user;

        public JwtPayload(User user) {
            this.user = user;
        }

        @Keep public User getUser() {
            return user;
        }
    }

    /**
     * Posts to "signup", resolved against the Retrofit base URL. Retrofit sends nothing until the
     * returned Call is executed or enqueued.
     */
    @POST("signup")
    Call<UserResponse> signUp(@Header("x-api-key") String apiKey, @Body NewUserRequest user);

    /**
     * Posts credentials to "oauth/token" and returns the same UserResponse type as signUp, so both
     * calls yield a user and an access_token.
     */
    @POST("oauth/token")
    Call<UserResponse> signIn(@Header("x-api-key") String apiKey, @Body UserCredentials credentials);

    /**
     * Posts a ResetPasswordRequest to "password_reset". Check the result with
     * ResetPasswordResponse.isSuccess.
     */
    @POST("password_reset")
    Call<ResetPasswordResponse> resetPassword(@Header("x-api-key") String apiKey, @Body ResetPasswordRequest request);

    /**
     * Retrofit writes bearerToken into the Authorization header exactly as given, so pass the full
     * value, such as the result of authorizationHeader, not the bare token.
     */
    @POST("userupdate")
    Call<UpdateUserResponse> updateUser(@Header("x-api-key") String apiKey, @Header("Authorization") String bearerToken, @Body UpdateUserRequest user);
}
