/*
 * Stand-in for the WebView support library (androidx.webkit and its boundary interfaces), which
 * Maven Central does not serve in a version that has these members. See README.md, "Stand-ins".
 */
package webkit;

/** Holds the installed WebView's WebkitToCompatConverterBoundaryInterface. */
public final class ConverterHolder {

    public static final ConverterHolder INSTANCE = new ConverterHolder();

    /** Null: no WebView with support-library glue is installed here. */
    public final Object converter = null;

    private ConverterHolder() { }
}
