// Stand-in for the "scrolls" logging library (ee.mobi.scrolls.Log), which can't be had here:
// written from this app's calls only. A Log carries a tag; each call goes, if its level is at or
// above the verbosity, to one shared instance of the implementation class set with
// setImplementation (nothing is printed until one is set).
package ee.mobi.scrolls;

public class Log {

    private static Class<? extends Log> implementationClass;
    private static Log implementation;
    private static int verbosity = android.util.Log.VERBOSE;

    private final String tag;

    protected Log() {
        this.tag = null;
    }

    private Log(String tag) {
        this.tag = tag;
    }

    /** The tag is the simple name of the object's class. */
    public static Log getInstance(Object object) {
        return new Log(object == null ? "null" : object.getClass().getSimpleName());
    }

    /** The tag is the class's simple name. */
    public static Log getInstance(Class<?> cls) {
        return new Log(cls.getSimpleName());
    }

    /** The tag is the name itself. */
    public static Log getInstance(String name) {
        return new Log(name);
    }

    public static synchronized void setImplementation(Class<? extends Log> cls) {
        implementationClass = cls;
        implementation = null;
    }

    /** Lowest level printed, as in android.util.Log (2 = VERBOSE ... 6 = ERROR). */
    public static void setVerbosity(int level) {
        verbosity = level;
    }

    public void d(String message) {
        print(android.util.Log.DEBUG, message, null);
    }

    public void w(String message) {
        print(android.util.Log.WARN, message, null);
    }

    public void e(String message) {
        print(android.util.Log.ERROR, message, null);
    }

    public void e(String message, Throwable t) {
        print(android.util.Log.ERROR, message, t);
    }

    private void print(int level, String message, Throwable t) {
        if (level < verbosity) {
            return;
        }
        Log impl = implementation();
        if (impl != null) {
            impl.write(level, tag, message, t);
        }
    }

    private static synchronized Log implementation() {
        if (implementation == null && implementationClass != null) {
            try {
                implementation = implementationClass.newInstance();
            } catch (Exception e) {
                implementationClass = null;
            }
        }
        return implementation;
    }

    /** Writes one message; the base class writes nothing. */
    protected void write(int level, String tag, String message, Throwable t) {
    }
}
