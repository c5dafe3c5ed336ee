/*
 * Holds an analytics event's name, category and optional Bundle of parameters in final fields; the
 * two-argument constructor leaves params null.
 */
package app.cynovia.reader.extras;

import android.os.Bundle;

public class AnalyticsEvent {
    public final String name;
    public final Bundle params;
    public final String category;

    public AnalyticsEvent(String name, String category, Bundle params) {
        this.name = name;
        this.category = category;
        this.params = params;
    }
    public AnalyticsEvent(String name, String category) {
        this.name = name;
        this.category = category;
        this.params = null;
    }
}
