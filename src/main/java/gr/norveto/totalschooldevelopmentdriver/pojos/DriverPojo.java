/*
 * Driver record whose vehicle arrives wrapped in its own data envelope, as getVehicle asks for
 * with include=vehicle.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

public class DriverPojo {
    private String id;
    private DataPojo<VehiclePojo> vehicle;

    public String getId() {
        return id;
    }

    public DataPojo<VehiclePojo> getVehicleDataPojo() {
        return vehicle;
    }
}
