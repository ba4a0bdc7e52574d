/*
 * Request body that Gson turns into JSON, using the SerializedName keys or else the field names.
 * Each constructor fills only the fields of its own grant.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

import com.google.gson.annotations.SerializedName;

/**
 * Body of oauth/token: a password grant, or a refresh_token grant.
 */
public class LoginRequestDto {
    @SerializedName("grant_type")
    private String grantType;
    private String username;
    private String password;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("client_secret")
    private String clientSecret;

    /**
     * Password grant: refreshToken stays null, and Gson by default leaves null fields out of the
     * JSON.
     */
    public LoginRequestDto(String grantType, String username, String password, String clientSecret) {
        this.grantType = grantType;
        this.username = username;
        this.password = password;
        this.clientSecret = clientSecret;
    }

    /**
     * Refresh grant: username and password stay null, so they are left out of the body.
     */
    public LoginRequestDto(String grantType, String refreshToken, String clientSecret) {
        this.grantType = grantType;
        this.refreshToken = refreshToken;
        this.clientSecret = clientSecret;
    }
}
