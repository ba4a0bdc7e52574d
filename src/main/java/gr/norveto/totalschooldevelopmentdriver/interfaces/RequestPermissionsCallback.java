package gr.norveto.totalschooldevelopmentdriver.interfaces;

// Callback reporting the outcome of a permission request
public interface RequestPermissionsCallback {
    /**
     * Neither method carries any detail, so callers learn only pass or fail.
     */
    void onSuccess();
    void onFailure();
}
