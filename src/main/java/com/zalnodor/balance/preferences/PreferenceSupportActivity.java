/*
 * Hosts a framework PreferenceFragment that inflates the subclass's preference XML into
 * android.R.id.content. It exposes the fragment's screen, manager and key lookup to the subclass.
 * onCreate reuses a fragment that was restored under the tag, and runs pending transactions at
 * once, so the accessors work as soon as super.onCreate returns.
 */
package com.zalnodor.balance.preferences;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.zalnodor.balance.view.ThemedActionBarActivity;

/**
 * An AppCompat activity that shows the preference screen of {@link #getPreferencesResource()} in a
 * framework PreferenceFragment, so its subclasses keep an action bar. The preferences live in the
 * default shared preferences.
 */
public abstract class PreferenceSupportActivity extends ThemedActionBarActivity {

    private static final String FRAGMENT_TAG = "preferences";

    private PreferencesFragment fragment;

    public abstract int getPreferencesResource();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final FragmentManager fm = getFragmentManager();
        // After a rotation the framework restores the fragment under this tag. Adding a new one
        // anyway would stack a second copy over it.
        fragment = (PreferencesFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = PreferencesFragment.newInstance(getPreferencesResource());
            fm.beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
        // The subclasses reach their preferences right after onCreate.
        fm.executePendingTransactions();
    }

    /**
     * This and the next two accessors need onCreate to have run, because fragment is null before
     * it.
     */
    public PreferenceScreen getPreferenceScreenCompat() {
        return fragment.getPreferenceScreen();
    }

    public PreferenceManager getPreferenceManagerCompat() {
        return fragment.getPreferenceManager();
    }

    public Preference findPreferenceByKey(String key) {
        return fragment.findPreference(key);
    }

    public static class PreferencesFragment extends PreferenceFragment {
        private static final String ARG_XML = "ARG_XML";

        /**
         * The resource id travels in the arguments rather than a constructor, so a fragment the
         * framework recreates on its own still knows which XML to load.
         */
        static PreferencesFragment newInstance(int xml) {
            final Bundle args = new Bundle();
            args.putInt(ARG_XML, xml);
            final PreferencesFragment f = new PreferencesFragment();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(getArguments().getInt(ARG_XML));
        }
    }
}
