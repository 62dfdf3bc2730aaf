package androidx.databinding;

/**
 * Stand-in for the data-binding runtime: the holder of binding adapters handed to each binding.
 * The app's layouts use no adapters, so it has no members.
 */
public interface DataBindingComponent {
}
