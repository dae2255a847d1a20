package androidx.databinding;

/**
 * The data-binding compiler generates this interface in the app; the app has no binding adapters
 * of its own, so it is empty.
 */
public interface DataBindingComponent {
}
