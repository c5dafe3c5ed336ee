/*
 * Callback for a click on a list item, given its position and view.
 */
package app.cynovia.reader.extras;

import android.view.View;

public interface PositionClickListener {
    void onItemClick(int position, View view);
}
