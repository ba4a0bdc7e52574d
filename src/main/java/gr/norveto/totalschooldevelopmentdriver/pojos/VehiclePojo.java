/*
 * Vehicle record mapped by Gson, with id, name, licence plate and location; the same location type
 * is the body that putLocation sends.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

import com.google.gson.annotations.SerializedName;

public class VehiclePojo {
    private String id;
    private String name;
    @SerializedName("licence_plate")
    private String licencePlate;
    private LocationPojo location;

    public String getId() {
        return id;
    }

    @SuppressWarnings("unused")
    public String getName() {
        return name;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public LocationPojo getLocation() {
        return location;
    }
}
