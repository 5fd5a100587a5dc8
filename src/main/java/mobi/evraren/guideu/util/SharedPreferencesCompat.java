package mobi.evraren.guideu.util;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * SharedPrefs.Editor apply() is only available on
 * Gingerbread and above.
 * 
 */
public class SharedPreferencesCompat {

	/**
	 * Looked up once at class load; null when Editor has no apply method.
	 */
	private static final Method sApplyMethod = findApplyMethod();

	private static Method findApplyMethod() {
		Method method = null;
		try {
			Class<SharedPreferences.Editor> cls = SharedPreferences.Editor.class;
			method = cls.getMethod("apply");
		} catch (NoSuchMethodException e) {
			// Not android 9+
		}
		return method;
	}

	/**
	 * If apply() is not available, then commit() will be called instead.
	 * @param editor
	 */
	public static void apply(SharedPreferences.Editor editor) {
		// Any reflection failure falls back to commit, which writes synchronously on the calling
		// thread.
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException | IllegalAccessException e) {
				// Just go on to call commit
			}
		}
		editor.commit();
	}
}
