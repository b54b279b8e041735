package ehorizon.ph.base.presentation;

import android.support.v4.app.Fragment;

/**
 * The layout of a screen class: its simple name in snake case with the prefix "base_", e.g.
 * MyStickerFragment: base_my_sticker_fragment (else without the prefix, when no such layout is).
 */
public final class BaseLifeCycleLayouts {

    private BaseLifeCycleLayouts() {
    }

    public static int layoutOf(Fragment fragment) {
        String name = fragment.getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        int id = fragment.getResources().getIdentifier("base_" + name, "layout", fragment.requireContext().getPackageName());
        if (id == 0) {
            id = fragment.getResources().getIdentifier(name, "layout", fragment.requireContext().getPackageName());
        }
        if (id == 0) {
            throw new IllegalStateException("no layout " + name + " for " + fragment.getClass().getName());
        }
        return id;
    }
}
