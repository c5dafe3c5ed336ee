package app.cynovia.reader.extras;

import android.util.SparseArray;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;

import kotlin.jvm.internal.Ref;

/**
 * Holds everything BottomNavSetup.select needs and forwards each selection to it. The returned
 * boolean decides whether the tapped item is shown as selected.
 */
public final class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final FragmentManager fragmentManager;
    public final SparseArray menuIds;
    public final Ref.ObjectRef<String> navigator;
    public final String tag;
    public final Ref.BooleanRef selectHandler;
    public final MutableLiveData<NavController> lifecycle;

    public BottomNavListener(FragmentManager fragmentManager, SparseArray menuIds, Ref.ObjectRef<String> navigator, String tag, Ref.BooleanRef selectHandler, MutableLiveData<NavController> lifecycle) {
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
