/**
 * Callbacks that GameCanvas makes as its loop starts, stops, hides and shows.
 */
public interface LifecycleListener {
    public abstract void onStart();
    
    public abstract void onStop();

    public abstract void onHide();

    public abstract void onShow();
}
