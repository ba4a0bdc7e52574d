/*
 * Generic Gson wrapper whose data field holds the payload of a response envelope.
 */
package gr.norveto.totalschooldevelopmentdriver.pojos;

public class DataPojo<T> {
    T data;

    public T getData() {
        return data;
    }
}
