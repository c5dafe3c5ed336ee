/*
 * Builds one NavHostFragment per navigation graph, tagged by its position in the list, and keeps
 * only the selected tab's host attached. The other hosts stay in the FragmentManager, detached,
 * each with its own back stack. setup finds or creates the hosts, then wires selection through
 * select, reselection, deep links and a back stack listener. All of these share three mutable
 * holders: the selected tag, whether the first tab is showing, and a LiveData with the visible
 * NavController. A move away from the first tab is always one back stack entry named after the
 * first tab's tag, so system back returns to the first tab.
 */
package app.cynovia.reader.extras;

import android.content.Intent;
import android.util.SparseArray;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.List;

import kotlin.jvm.internal.Ref;

/**
 * Gives every bottom navigation tab its own NavHostFragment, so each tab keeps its own back stack.
 * Only the selected tab's host is attached; the others stay detached until they are picked.
 */
public final class BottomNavSetup {

    private BottomNavSetup() {
    }

    /**
     * Tags depend only on the index, so after recreation the same graphs at the same positions
     * find their hosts again.
     */
    private static String tagFor(int index) {
        return "bottomNavigation#" + index;
    }

    /**
     * Creates (or finds again after recreation) one host per graph, shows the one for the
     * selected item and wires selection, reselection, back stack and deep links.
     */
    public static LiveData<NavController> setup(BottomNavigationView bottomNav, List<Integer> navGraphIds,
                                                FragmentManager fragmentManager, int containerId, Intent intent) {
        // Keyed by graph id. The selected menu item id is looked up here, so each menu item id
        // must equal the id of its graph.
        SparseArray<String> graphIdToTag = new SparseArray<>();
        MutableLiveData<NavController> selectedNavController = new MutableLiveData<>();
        int firstGraphId = 0;

        for (int index = 0; index < navGraphIds.size(); index++) {
            String tag = tagFor(index);
            // commitNow makes a new host ready at once, so its NavController and graph can be read
            // on the next line.
            NavHostFragment host = findOrAddHost(fragmentManager, tag, navGraphIds.get(index), containerId);
            int graphId = host.getNavController().getGraph().getId();
            if (index == 0) {
                firstGraphId = graphId;
            }
            graphIdToTag.put(graphId, tag);

            if (bottomNav.getSelectedItemId() == graphId) {
                selectedNavController.setValue(host.getNavController());
                fragmentManager.beginTransaction()
                        .attach(host)
                        .setPrimaryNavigationFragment(host)
                        .commitNow();
            } else {
                fragmentManager.beginTransaction()
                        .detach(host)
                        .commitNow();
            }
        }

        Ref.ObjectRef<String> selectedItemTag = new Ref.ObjectRef<>();
        selectedItemTag.element = graphIdToTag.get(bottomNav.getSelectedItemId());
        String firstFragmentTag = graphIdToTag.get(firstGraphId);
        Ref.BooleanRef isOnFirstFragment = new Ref.BooleanRef();
        // At least one graph must be given: with none, firstFragmentTag is null and this call
        // throws.
        isOnFirstFragment.element = firstFragmentTag.equals(selectedItemTag.element);

        // The holders are passed, not their values, so changes made through them are seen by the
        // listeners set up below.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavListener(fragmentManager, graphIdToTag,
                selectedItemTag, firstFragmentTag, isOnFirstFragment, selectedNavController));

        // Tapping the current tab again brings that tab back to its first screen.
        bottomNav.setOnNavigationItemReselectedListener(item -> {
            Fragment fragment = fragmentManager.findFragmentByTag(graphIdToTag.get(item.getItemId()));
            if (fragment instanceof NavHostFragment) {
                NavController controller = ((NavHostFragment) fragment).getNavController();
                controller.popBackStack(controller.getGraph().getStartDestination(), false);
            }
        });

        // A deep link goes to the graph that knows it, and that graph's tab is selected.
        for (int index = 0; index < navGraphIds.size(); index++) {
            // This call only finds existing hosts, because the first loop already added every one.
            NavHostFragment host = findOrAddHost(fragmentManager, tagFor(index), navGraphIds.get(index), containerId);
            if (host.getNavController().handleDeepLink(intent)) {
                int graphId = host.getNavController().getGraph().getId();
                if (bottomNav.getSelectedItemId() != graphId) {
                    bottomNav.setSelectedItemId(graphId);
                }
            }
        }

        // Back from another tab pops our transaction, so the first tab is selected again.
        final int firstId = firstGraphId;
        fragmentManager.addOnBackStackChangedListener(() -> {
            // Runs on every back stack change. If the first tab is not showing and the entry named
            // after it is gone, the switch was undone, so the first item is selected again.
            if (!isOnFirstFragment.element && !isOnBackStack(fragmentManager, firstFragmentTag)) {
                bottomNav.setSelectedItemId(firstId);
            }
            NavController controller = selectedNavController.getValue();
            // A controller with no current destination is sent to its own graph, which shows that
            // graph's start destination again.
            if (controller != null && controller.getCurrentDestination() == null) {
                controller.navigate(controller.getGraph().getId());
            }
        });

        return selectedNavController;
    }

    /**
     * Shows the host of the tapped tab and detaches the others. Returns false when nothing changed
     * (same tab, or the state is already saved).
     */
    static boolean select(FragmentManager fragmentManager, SparseArray<String> graphIdToTag,
                          Ref.ObjectRef<String> selectedItemTag, String firstFragmentTag,
                          Ref.BooleanRef isOnFirstFragment, MutableLiveData<NavController> selectedNavController,
                          MenuItem item) {
        // Transactions committed after the state is saved would throw, so the tap is refused.
        if (fragmentManager.isStateSaved()) {
            return false;
        }
        String newTag = graphIdToTag.get(item.getItemId());
        // A null tag means the item has no graph; an equal tag means the tab is already showing.
        if (newTag == null || newTag.equals(selectedItemTag.element)) {
            return false;
        }

        // Start from the first tab; a move to any other tab is one back stack entry above it.
        fragmentManager.popBackStack(firstFragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        NavHostFragment selected = (NavHostFragment) fragmentManager.findFragmentByTag(newTag);

        // After the pop only the first tab's host is attached, so that is the one to detach.
        if (!newTag.equals(firstFragmentTag)) {
            // Example with tags ending #0, #1 and #2: moving from #1 to #2 first pops the #0→#1
            // entry, which attaches #0 again. This transaction then attaches #2, detaches #0 and
            // is stored under #0's tag, so back leads to #0, not #1.
            fragmentManager.beginTransaction()
                    .attach(selected)
                    .setPrimaryNavigationFragment(selected)
                    .detach(fragmentManager.findFragmentByTag(firstFragmentTag))
                    .addToBackStack(firstFragmentTag)
                    .setReorderingAllowed(true)
                    .commit();
        }

        // The holders are updated even when only the pop ran, which is the case of a return to the
        // first tab.
        selectedItemTag.element = newTag;
        isOnFirstFragment.element = newTag.equals(firstFragmentTag);
        selectedNavController.setValue(selected.getNavController());
        return true;
    }

    private static NavHostFragment findOrAddHost(FragmentManager fragmentManager, String tag, int navGraphId,
                                                 int containerId) {
        NavHostFragment existing = (NavHostFragment) fragmentManager.findFragmentByTag(tag);
        if (existing != null) {
            return existing;
        }
        NavHostFragment host = NavHostFragment.create(navGraphId);
        fragmentManager.beginTransaction()
                .add(containerId, host, tag)
                .commitNow();
        return host;
    }

    private static boolean isOnBackStack(FragmentManager fragmentManager, String backStackName) {
        // Linear scan of the entry names; entries without a name never match.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            if (backStackName.equals(fragmentManager.getBackStackEntryAt(i).getName())) {
                return true;
            }
        }
        return false;
    }
}
