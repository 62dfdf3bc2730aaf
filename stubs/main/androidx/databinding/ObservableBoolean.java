package androidx.databinding;

/**
 * Stand-in for the data-binding runtime: a boolean whose callbacks are told when it changes.
 */
public class ObservableBoolean extends BaseObservable {

    private boolean value;

    /**
     * The library class also has a no-argument constructor.
     */
    public ObservableBoolean(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        if (value != this.value) {
            this.value = value;
            notifyChange();
        }
    }
}
