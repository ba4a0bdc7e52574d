/*
 * Holds a position as three strings, latitude, longitude and speed; it has no getters, so Gson
 * reads the fields directly.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

public class LocationPojo {
    private String latitude;
    private String longitude;
    private String speed;

    public LocationPojo(String latitude, String longitude, String speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speed = speed;
    }
}
