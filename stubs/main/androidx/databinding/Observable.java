package androidx.databinding;

/**
 * Stand-in for the data-binding runtime (androidx.databinding), which no registry serves outside
 * the Android build plugin: an object whose property changes are told to registered callbacks.
 */
public interface Observable {

    void addOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback);

    abstract class OnPropertyChangedCallback {
        public abstract void onPropertyChanged(Observable sender, int propertyId);
    }
}
