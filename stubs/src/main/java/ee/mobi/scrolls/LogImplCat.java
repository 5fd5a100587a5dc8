// Stand-in for the "scrolls" logging library's logcat implementation (ee.mobi.scrolls.LogImplCat),
// which can't be had here: writes each message to android.util.Log under the Log's tag.
package ee.mobi.scrolls;

public class LogImplCat extends Log {

    public LogImplCat() {
    }

    @Override
    protected void write(int level, String tag, String message, Throwable t) {
        String msg = String.valueOf(message);
        if (t != null) {
            msg = msg + '\n' + android.util.Log.getStackTraceString(t);
        }
        android.util.Log.println(level, tag, msg);
    }
}
