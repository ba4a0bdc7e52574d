/*
 * Retrofit endpoints for logging in, refreshing tokens, reading the user and the driver with
 * vehicle, and sending the vehicle's location. Most return RxJava Singles; the refresh calls
 * return Call, so the auth interceptor can run them synchronously after a 401.
 */
package gr.norveto.totalschooldevelopmentdriver.retrofit;

import gr.norveto.totalschooldevelopmentdriver.pojos.DataPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.DriverPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LocationPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginPojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginRequestDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.LoginResponseDto;
import gr.norveto.totalschooldevelopmentdriver.pojos.UserResponsePojo;
import gr.norveto.totalschooldevelopmentdriver.pojos.VehiclePojo;

import io.reactivex.Single;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface TotalSchoolDevelopmentDriverApi {

    /**
     * Token grant posted to oauth/token; the refresh below reuses this endpoint and body type.
     */
    @POST("oauth/token")
    Single<LoginResponseDto> login(@Body LoginRequestDto body);

    @SuppressWarnings("unused")
    @Headers({"accept: application/json", "content-type: application/json"})
    @POST("login")
    Single<LoginResponseDto> login(@Body LoginPojo body);

    /**
     * The interceptor runs this with execute() on its own thread, so the retried request waits for
     * the new key.
     */
    @POST("oauth/token")
    Call<LoginResponseDto> refreshToken(@Body LoginRequestDto refreshBody);

    @POST("login/refresh")
    Call<LoginResponseDto> refreshToken();


    @GET("user")
    Single<DataPojo<UserResponsePojo>> getUser();

    @GET("schoolbus/drivers/{id}?include=vehicle")
    Single<DataPojo<DriverPojo>> getVehicle(@Path("id") String id);

    @PUT("schoolbus/vehicles/{id}/location")
    Single<DataPojo<VehiclePojo>> putLocation(@Path("id") String id, @Body LocationPojo body);
}
