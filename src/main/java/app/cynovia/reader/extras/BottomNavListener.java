package app.cynovia.reader.extras;

import android.util.SparseArray;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import w9.r_2;
import w9.t_2;

/**
 * Holds everything BottomNavSetup.select needs and forwards each selection to it. The returned
 * boolean decides whether the tapped item is shown as selected.
 */
public final class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final androidx.fragment.app.m_2 fragmentManager;
    public final SparseArray menuIds;
    public final t_2 navigator;
    public final String tag;
    public final r_2 selectHandler;
    public final androidx.lifecycle.q_2 lifecycle;

    public BottomNavListener(androidx.fragment.app.m_2 fragmentManager, SparseArray menuIds, t_2 navigator, String tag, r_2 selectHandler, androidx.lifecycle.q_2 lifecycle) {
        this.fragmentManager = fragmentManager;
        this.menuIds = menuIds;
        this.navigator = navigator;
        this.tag = tag;
        this.selectHandler = selectHandler;
        this.lifecycle = lifecycle;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        return BottomNavSetup.select(this.fragmentManager, this.menuIds, this.navigator, this.tag, this.selectHandler, this.lifecycle, item);
    }
}
