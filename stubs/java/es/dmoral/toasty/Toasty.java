// Stand-in for Toasty: each call returns a plain android.widget.Toast with the text (no styling);
// the caller shows it. Duration defaults to Toast.LENGTH_SHORT.
package es.dmoral.toasty;

import android.content.Context;
import android.widget.Toast;

public class Toasty {
    private Toasty() {}

    private static Toast make(Context context, CharSequence message, int duration) {
        return Toast.makeText(context, message, duration);
    }

    private static Toast make(Context context, int message, int duration) {
        return Toast.makeText(context, context.getText(message), duration);
    }

    public static Toast normal(Context context, CharSequence message) { return make(context, message, Toast.LENGTH_SHORT); }

    public static Toast normal(Context context, CharSequence message, int duration) { return make(context, message, duration); }

    public static Toast info(Context context, CharSequence message) { return make(context, message, Toast.LENGTH_SHORT); }

    public static Toast info(Context context, CharSequence message, int duration) { return make(context, message, duration); }

    public static Toast info(Context context, int message, int duration) { return make(context, message, duration); }

    /**
     * withIcon is ignored here, as is every icon Toasty would show.
     */
    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) { return make(context, message, duration); }

    public static Toast success(Context context, CharSequence message) { return make(context, message, Toast.LENGTH_SHORT); }

    public static Toast success(Context context, int message, int duration) { return make(context, message, duration); }

    public static Toast warning(Context context, CharSequence message) { return make(context, message, Toast.LENGTH_SHORT); }

    public static Toast warning(Context context, CharSequence message, int duration) { return make(context, message, duration); }

    public static Toast warning(Context context, int message, int duration) { return make(context, message, duration); }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) { return make(context, message, duration); }

    public static Toast error(Context context, CharSequence message) { return make(context, message, Toast.LENGTH_SHORT); }

    public static Toast error(Context context, CharSequence message, int duration) { return make(context, message, duration); }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) { return make(context, message, duration); }

    public static Toast error(Context context, int message, int duration, boolean withIcon) { return make(context, message, duration); }
}
