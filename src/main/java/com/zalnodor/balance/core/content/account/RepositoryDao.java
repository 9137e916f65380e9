/*
 * Stores repository entries through the content resolver and reads them back. insert flattens an
 * entry into columns, stamps the current time and passes them to upsert. upsert inserts when no
 * matching row exists, and otherwise updates only when the md5 changed and the stored flag permits
 * it. getRepository and listRepositories query rows ordered by order, then name. Each row is
 * rebuilt through readRepository, which replaces names beginning with '#' via CategoryNames.
 */
package com.zalnodor.balance.core.content.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.zalnodor.balance.core.content.BalanceContract.Repository;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.CursorUtils;
import com.zalnodor.balance.util.CategoryNames;

import java.util.ArrayList;
import java.util.List;

public final class RepositoryDao {

    public static int insert(Context context, RepositoryEntry repo) {
        ContentValues values = new ContentValues();
        values.put("repository_id", repo.getId());
        values.put("repository_parent_id", repo.getParentId());
        values.put("repository_repo_id", repo.getRepoId());
        values.put("repository_name", repo.getName());
        values.put("repository_md5", repo.getMd5());
        // readRepository parses this text back with Location.valueOf, so it must be a constant
        // name that valueOf accepts.
        values.put("repository_type", repo.getType().toString());
        values.put("repository_xml", repo.getXml());
        values.put("repository_icon", repo.getIcon());
        values.put("repository_order", repo.getOrder());
        values.put("repository_flag", repo.getFlag());
        // Stamped on every call, but it reaches the table only if upsert actually writes.
        values.put("repository_update_time", System.currentTimeMillis());
        // Yields 1 for an insert and 2 for an update when the md5 is non-empty, and 0 otherwise,
        // including writes made with an empty md5.
        return upsert(context, repo.getId(), repo.getParentId(), values);
    }

    private static int upsert(Context context, String id, String parentId, ContentValues values) {
        StringBuilder builder = new StringBuilder();
        List<String> selectionArgs = new ArrayList<String>();
        // The flag must be present: getAsInteger returns null when it is absent, and unboxing that
        // for the comparison would throw. Flag 1 is treated as a category.
        boolean isCategory = values.getAsInteger("repository_flag") == 1;
        builder.append("repository_id= ?");
        selectionArgs.add(String.valueOf(id));
        // Categories are looked up by id alone, so the later update reaches every row with that
        // id, whatever its parent. Example: id a with parent p and flag 0 selects repository_id= ?
        // AND repository_parent_id= ? with args a, p.
        if (!isCategory && !TextUtils.isEmpty(parentId)) {
            builder.append(" AND repository_parent_id= ?");
            selectionArgs.add(parentId);
        }
        Cursor cursor = context.getContentResolver().query(Repository.REPOSITORY_URI, null, builder.toString(),
                selectionArgs.toArray(new String[0]), null);
        try {
            String md5 = (String) values.get("repository_md5");
            if (cursor.moveToFirst()) {
                if (values.get("repository_md5") == null
                        || !values.get("repository_md5").equals(CursorUtils.getStringColumn(cursor, "repository_md5"))) {
                    // A stored null flag counts as 0, which always allows the overwrite.
                    int flagValue = CursorUtils.isNullColumn(cursor, "repository_flag") ? 0 : CursorUtils.getIntColumn(cursor, "repository_flag");
                    // a stored entry is overwritten only when its flag is 0, or 1 with an incoming flag of 1
                    if (flagValue == 0 || (flagValue == 1 && values.getAsInteger("repository_flag") == 1)) {
                        // A category update drops parent, repo id and order, so each matched row
                        // keeps its own values for these columns.
                        if (isCategory) {
                            values.remove("repository_parent_id");
                            values.remove("repository_repo_id");
                            values.remove("repository_order");
                        }
                        // The update matches the rows the lookup found.
                        context.getContentResolver().update(Repository.REPOSITORY_URI, values, builder.toString(),
                                selectionArgs.toArray(new String[0]));
                        return !TextUtils.isEmpty(md5) ? 2 : 0;
                    }
                }
            } else {
                // A new row gets every column, whatever its flag.
                context.getContentResolver().insert(Repository.REPOSITORY_URI, values);
                return !TextUtils.isEmpty(md5) ? 1 : 0;
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        // Reached when the md5 is unchanged or the stored flag blocks the write, for example a
        // stored flag of 1 with an incoming 0.
        return 0;
    }

    /**
     * When the id occurs under several parents, the lowest order, then name, wins; no match
     * returns null. A null id becomes the text null through String.valueOf.
     */
    public static RepositoryEntry getRepository(Context context, String repositoryId) {
        Cursor cursor = context.getContentResolver().query(Repository.REPOSITORY_URI, null, "repository_id= ?", new String[] {
            String.valueOf(repositoryId)
        }, "repository_order ASC,repository_name ASC");
        try {
            if (cursor.moveToFirst()) {
                return readRepository(context, cursor);
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * The column mapping must mirror insert exactly.
     */
    private static RepositoryEntry readRepository(Context context, Cursor cursor) {
        RepositoryEntry repo = new RepositoryEntry();
        repo.setId(CursorUtils.getStringColumn(cursor, "repository_id"));
        repo.setParentId(CursorUtils.getStringColumn(cursor, "repository_parent_id"));
        repo.setRepoId(CursorUtils.getStringColumn(cursor, "repository_repo_id"));
        repo.setMd5(CursorUtils.getStringColumn(cursor, "repository_md5"));
        repo.setName(CursorUtils.getStringColumn(cursor, "repository_name"));

        // A null stored name would throw at startsWith.
        if (repo.getName().startsWith("#")) {
            repo.setName(CategoryNames.getCategoryName(context, repo.getName()));
        }
        repo.setXml(CursorUtils.getStringColumn(cursor, "repository_xml"));
        repo.setIcon(CursorUtils.getStringColumn(cursor, "repository_icon"));
        // Throws if the stored type is not a Location constant name.
        repo.setType(RepositoryEntry.Location.valueOf(CursorUtils.getStringColumn(cursor, "repository_type")));
        repo.setOrder(CursorUtils.getIntColumn(cursor, "repository_order"));
        repo.setFlag(CursorUtils.getIntColumn(cursor, "repository_flag"));
        repo.setTimestamp(CursorUtils.getLongColumn(cursor, "repository_update_time"));
        return repo;
    }

    /**
     * A null parentId lists top-level rows, since = ? cannot match a NULL column and IS NULL is
     * needed instead.
     */
    public static List<RepositoryEntry> listRepositories(Context context, String parentId) {
        Cursor cursor;
        String orderClause = "repository_order ASC,repository_name ASC";
        if (parentId != null) {
            cursor = context.getContentResolver().query(Repository.REPOSITORY_URI, null, "repository_parent_id= ?", new String[] {
                parentId
            }, orderClause);
        } else {
            cursor = context.getContentResolver().query(Repository.REPOSITORY_URI, null, "repository_parent_id IS NULL", null, orderClause);
        }
        List<RepositoryEntry> result = new ArrayList<RepositoryEntry>();
        try {
            // On an empty cursor isAfterLast is already true, so the loop is skipped and an empty
            // list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(readRepository(context, cursor));
                cursor.moveToNext();
            }
        } finally {
            CursorUtils.closeQuietly(cursor);
        }
        return result;
    }
}
