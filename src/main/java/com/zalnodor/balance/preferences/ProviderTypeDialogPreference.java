/*
 * Walks the repository tree with one dialog per level. showLevel lists the children of a parent
 * id, starting from null for the top. A tap either opens the next level, when the chosen entry has
 * children, or persists the chosen id when it is a leaf. getSummary turns the stored id back into
 * a provider name through RepositoryManager.
 */
package com.zalnodor.balance.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.repository.RepositoryManager;

import java.util.List;

/**
 * Picks the account's provider from the repository in a dialog: categories, then their entries,
 * down to a provider. The chosen repository id is stored as a String.
 */
public class ProviderTypeDialogPreference extends Preference {

    public ProviderTypeDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getProviderType() {
        // Gives null while nothing is stored, and getSummary then keeps the summary from the XML.
        return getPersistedString(null);
    }

    @Override
    public CharSequence getSummary() {
        final String type = getProviderType();
        return type == null ? super.getSummary() : RepositoryManager.getProviderName(getContext(), type);
    }

    @Override
    protected void onClick() {
        showLevel(null);
    }

    private void showLevel(String parentId) {
        // Each level is queried afresh, so entries inserted since the last dialog appear.
        final List<RepositoryEntry> items = RepositoryDao.listRepositories(getContext(), parentId);
        final CharSequence[] names = new CharSequence[items.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = items.get(i).getName();
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String id = items.get(which).getId();
                        // An entry counts as a leaf only when it has no children, whatever its
                        // type. This query runs on every tap.
                        if (!RepositoryDao.listRepositories(getContext(), id).isEmpty()) {
                            showLevel(id);
                        } else if (callChangeListener(id)) {
                            persistString(id);
                            notifyChanged();
                        }
                    }
                })
                .show();
    }
}
