/*
 * Gson fills both fields from the access_token and refresh_token keys of the token response; a key
 * that is missing leaves its getter returning null.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

import com.google.gson.annotations.SerializedName;

public class LoginResponseDto {
    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
