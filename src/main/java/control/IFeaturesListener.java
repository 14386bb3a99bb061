package control;

public interface IFeaturesListener {

    /**
     * Called when update is available
     * @param features AllowedFeatures
     * @param connected is there connection
     */
    void update(AllowedFeatures features, boolean connected);

    /**
     * By default updates are delivered on the UI thread. Override to receive them on the calling
     * thread.
     */
    default boolean invokeInUiThread() {
        return true;
    }
}
