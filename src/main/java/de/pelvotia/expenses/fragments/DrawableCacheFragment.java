/*
 * Keeps one profile Drawable in a retained, view-less fragment found by a fixed tag, so the image
 * outlives activity recreation. findOrCreate returns the existing instance or adds a new one, and
 * records each step as a Crashlytics breadcrumb string.
 */
package de.pelvotia.expenses.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

/**
 * Retained fragment that stores the user profile drawable.
 */
public final class DrawableCacheFragment extends Fragment {
    private static final String DRAWABLE_CACHE_FRAGMENT_TAG = "TAG_DRAWABLE_CACHE_FRAGMENT";

    public Drawable drawable;

    /**
     * Never returns null. commit only schedules the add, so a new instance may not yet be findable
     * by tag when returned. If commit throws IllegalStateException, the exception is logged and
     * the unattached fragment is still returned, so its drawable is not retained.
     */
    public static DrawableCacheFragment findOrCreate(FragmentManager manager) {
        StringBuffer sb = new StringBuffer();
        sb.append("start. manager = " + System.identityHashCode(manager));
        sb.append("\n");
        Fragment fragment = manager.findFragmentByTag(DRAWABLE_CACHE_FRAGMENT_TAG);
        IllegalStateException ex = null;
        if (fragment == null) {
            sb.append("fragment was null");
            sb.append("\n");
            // add the fragment to the manager
            fragment = new DrawableCacheFragment();
            sb.append("created new fragment = " + System.identityHashCode(fragment));
            sb.append("\n");
            try {
                sb.append("commit start");
                sb.append("\n");
                manager.beginTransaction().add(fragment, DRAWABLE_CACHE_FRAGMENT_TAG).commit();
                sb.append("commit end");
                sb.append("\n");
            } catch (IllegalStateException e) {
                // remember the error and report it below
                ex = e;
                sb.append("error. " + e.getMessage());
                sb.append("\n");
            }
        }
        sb.append("end.");
        sb.append("\n");
        // report this information to Crashlytics
        Crashlytics.setString("DrawableCacheFragment.findOrCreate", sb.toString());
        if (ex != null) {
            Crashlytics.logException(ex);
        }
        return (DrawableCacheFragment) fragment;
    }

    @Override
    public void onCreate(Bundle instance) {
        super.onCreate(instance);
        setRetainInstance(true);
    }
}
