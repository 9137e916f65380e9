/*
 * Resolves and loads repository icons as Bitmaps through Universal Image Loader. A repository
 * looked up by name through RepositoryDao is either local (flag 1) or remote. A local repository's
 * icon is read from a PNG under the app storage icons folder located by iconFile. A remote
 * repository's icon URL is built by iconUrl from the repo server base URL, the repo id and the
 * icon id. loadIcon blocks on loadImageSync, while loadIconSync uses a listener-based load on the
 * main thread and loadIcon elsewhere, then pads narrow icons to 4:3. Both loaders share
 * displayOptions, so loaded icons go through the same memory and disk caches.
 */
package com.zalnodor.balance.core.repository;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.zalnodor.balance.core.content.account.RepositoryDao;
import com.zalnodor.balance.core.model.RepositoryEntry;
import com.zalnodor.balance.core.util.AppUtils;
import com.zalnodor.balance.util.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class IconLoader {

    public final static String TAG = "IconLoader";

    /**
     * Shared by every load in this class, so a URI fetched once can be served from the memory or
     * disk cache afterwards. The displayer fades in over 350 ms only for images that came from the
     * network, not for those from the disk or memory cache.
     */
    public static DisplayImageOptions displayOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new FadeInBitmapDisplayer(350, true, false, false))
            .build();

    /**
     * Concatenates base URL + repOrUrl + "/icons/" + imageId + ".png" with no separator between
     * the base URL and repOrUrl, so the base must already end with one. For example, base "B/",
     * repo "r1" and id "a" give "B/r1/icons/a.png". Returns null when imageId is null.
     */
    public static String iconUrl(final String repOrUrl, final String imageId) {
        String url = null;

        if (imageId != null) {
            url = new StringBuilder(new RepoServer(AppContext.getAppContext()).getBaseUrl())
                    .append(repOrUrl)
                    .append("/icons")
                    .append("/")
                    .append(imageId)
                    .append(".png")
                    .toString();
        }

        return url;
    }

    /**
     * Blocking load through loadImageSync; loadIconSync only calls it off the main thread. Returns
     * null when the repository is unknown, when a local one has no icon name, when a remote one
     * has no icon id, or when the loader yields no bitmap.
     */
    public static Bitmap loadIcon(final Context context, final String repositoryName) {
        Bitmap icon = null;

        RepositoryEntry repository = RepositoryDao.getRepository(context, repositoryName);
        if (repository != null) {
            // A flag of 1 marks a local repository whose icons are read from app storage.
            boolean isLocalRep = repository.getFlag() == 1;
            if (isLocalRep) {
                // load icon from local repository source
                File imageFile = iconFile(repository.getIcon());
                if (imageFile != null) {
                    String iconPath = "file:///" + imageFile.getPath();
                    icon = ImageLoader.getInstance().loadImageSync(iconPath, IconLoader.displayOptions);
                }
            } else {
                String iconPath = IconLoader.iconUrl(repository.getRepoId(), repository.getIcon());
                // iconUrl returns null when the repository has no icon id, and this check then
                // skips the load.
                if (!TextUtils.isEmpty(iconPath)) {
                    icon = ImageLoader.getInstance().loadImageSync(iconPath, IconLoader.displayOptions);
                }
            }
        }

        return icon;
    }

    /**
     * On the main thread it starts listener-based loads and uses whatever bitmap a callback has
     * already stored; elsewhere it defers to the blocking loadIcon. Either way, the icon it
     * returns is at least 4:3 wide.
     */
    public static Bitmap loadIconSync(final Context context, final String repositoryName) {
        Bitmap icon = null;

        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Final so the anonymous listeners can hand their bitmap back. Each callback appends
            // one entry, and only the first entry is ever read.
            final List<Bitmap> result = new ArrayList<>();
            RepositoryEntry repository = RepositoryDao.getRepository(context, repositoryName);
            if (repository != null) {
                boolean isLocalRep = repository.getFlag() == 1;
                if (isLocalRep) {
                    // load icon from local repository source
                    File imageFile = iconFile(repository.getIcon());
                    if (imageFile != null) {
                        String iconPath = "file:///" + imageFile.getPath();
                        ImageLoader.getInstance().loadImage(iconPath, IconLoader.displayOptions, new SimpleImageLoadingListener() {

                            @Override
                            public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                result.add(null);
                            }

                            @Override
                            public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                result.add(loadedImage);
                            }

                            @Override
                            public final void onLoadingCancelled(String imageUri, View view) {
                                result.add(null);
                            }

                        });
                    }
                } else {
                    String iconPath = IconLoader.iconUrl(repository.getRepoId(), repository.getIcon());
                    // Failure and cancellation both record null, so the caller cannot tell them
                    // apart from a missing icon.
                    ImageLoader.getInstance().loadImage(iconPath, IconLoader.displayOptions, new SimpleImageLoadingListener() {

                        @Override
                        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            result.add(null);
                        }

                        @Override
                        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            result.add(loadedImage);
                        }

                        @Override
                        public final void onLoadingCancelled(String imageUri, View view) {
                            result.add(null);
                        }

                    });
                }
            }
            // If no callback has added an entry by this point, a null placeholder makes
            // result.get(0) return null instead of throwing IndexOutOfBoundsException.
            if (result.isEmpty()) {
                result.add(null);
            }

            icon = result.get(0);
        } else {
            icon = loadIcon(context, repositoryName);
        }

        // widen narrow icons to a 4:3 canvas
        if (icon != null && icon.getWidth() / (double) icon.getHeight() < 1.3333) {
            // The height is kept and the width becomes height × 1.3333, truncated; a 100×100 icon
            // gives a 133×100 canvas. The original is drawn at the top-left, so the extra strip on
            // the right stays transparent.
            Bitmap widened = Bitmap.createBitmap((int) (icon.getHeight() * 1.3333), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(widened);
            canvas.drawBitmap(icon, 0, 0, null);
            icon = widened;
        }
        return icon;
    }

    /**
     * Returns <storage>/icons/<iconName>.png, or null when iconName is null.
     */
    public static File iconFile(String iconName) {
        String shortPath = null;
        if (iconName != null) {
            // The path is rebuilt from AppUtils.getAppStoragePath() on every call, and the file is
            // not checked for existence, so callers get a File even when nothing is stored there.
            shortPath = AppUtils.getAppStoragePath() + File.separator + "icons" + File.separator + iconName + ".png";
        }
        return shortPath != null ? new File(shortPath) : null;
    }

}
