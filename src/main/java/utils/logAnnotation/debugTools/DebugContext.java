package utils.logAnnotation.debugTools;

/**
 * Debug state of the current thread: enabled while it holds a request ID.
 */
public class DebugContext {
    private static final ThreadLocal<String> requestId = new ThreadLocal<>();

    public static void enable(String id) {
        requestId.set(id);
    }

    public static void clear() {
        requestId.remove();
    }

    public static boolean isEnabled() {
        return requestId.get() != null;
    }

    public static String getRequestId() {
        return requestId.get();
    }
}
