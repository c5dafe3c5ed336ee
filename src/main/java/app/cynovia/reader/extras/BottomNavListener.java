/*
 * Forwards each bottom navigation selection, together with the navigation state the listener was
 * built with, to BottomNavSetup.select and returns its result.
 */
package app.cynovia.reader.extras;

import android.util.SparseArray;
import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;

import kotlin.jvm.internal.Ref;

public final class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final FragmentManager fragmentManager;
    public final SparseArray<String> graphIdToTag;
    /**
     * The Ref boxes are shared by reference, so any change to their element is seen by every
     * holder of the same box, including the code that built this listener.
     */
    public final Ref.ObjectRef<String> selectedItemTag;
    public final String firstFragmentTag;
    public final Ref.BooleanRef isOnFirstFragment;
    public final MutableLiveData<NavController> selectedNavController;

    public BottomNavListener(FragmentManager fragmentManager, SparseArray<String> graphIdToTag, Ref.ObjectRef<String> selectedItemTag, String firstFragmentTag, Ref.BooleanRef isOnFirstFragment, MutableLiveData<NavController> selectedNavController) {
        this.fragmentManager = fragmentManager;
        this.graphIdToTag = graphIdToTag;
        this.selectedItemTag = selectedItemTag;
        this.firstFragmentTag = firstFragmentTag;
        this.isOnFirstFragment = isOnFirstFragment;
        this.selectedNavController = selectedNavController;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        // A true result makes the bottom navigation view show the tapped item as selected; false
        // leaves the selection unchanged.
        return BottomNavSetup.select(this.fragmentManager, this.graphIdToTag, this.selectedItemTag, this.firstFragmentTag, this.isOnFirstFragment, this.selectedNavController, item);
    }
}
