package androidx.databinding;

/**
 * Stand-in for androidx.databinding's runtime, which Maven Central does not serve: the component
 * a binding is made with. This chat has no binding adapters, so it holds nothing.
 */
public interface DataBindingComponent {
}
