package androidx.databinding;

/**
 * Stand-in for androidx.databinding's runtime, which Maven Central does not serve (see
 * ViewDataBinding).
 */
public class DataBindingUtil {

    private static DataBindingComponent defaultComponent;

    public static DataBindingComponent getDefaultComponent() {
        return defaultComponent;
    }
}
