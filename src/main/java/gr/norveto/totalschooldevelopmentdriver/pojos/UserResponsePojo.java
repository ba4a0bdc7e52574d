/*
 * User record from the user endpoint; only the type_user_id key is mapped, into typeUserId.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

import com.google.gson.annotations.SerializedName;

public class UserResponsePojo {
    @SerializedName("type_user_id")
    private String typeUserId;

    public String getTypeUserId() {
        return typeUserId;
    }
}
