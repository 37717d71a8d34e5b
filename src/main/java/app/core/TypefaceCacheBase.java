/*
 * Loads each asset font once into a static map shared by every instance and returns the cached
 * Typeface on later calls. When a load fails, it falls back to Typeface.DEFAULT. The three font
 * getters pass fixed asset paths to loadTypeface. The color getters return either a color resource
 * id or a packed ARGB int.
 */
package app.core;

import android.content.Context;
import android.graphics.Typeface;

import com.selnevik.quizPro.R;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.CharsKt;

/**
 * Caches typefaces loaded from assets and provides a few theme colors. Its one instance is the
 * Kotlin object TypefaceCache (TypefaceCache.kt): Kotlin calls TypefaceCache.x, Java
 * TypefaceCache.INSTANCE.x.
 */
public class TypefaceCacheBase {

    protected TypefaceCacheBase() {
    }

    /**
     * Keyed by asset path with Typeface values. Because it is static, all instances share it, and
     * every access holds its lock.
     */
    private static final Map cache = new HashMap();

    public final Typeface loadTypeface(Context ctx, String assetPath) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(assetPath, "assetPath");
        Map map = cache;
        // synchronized to keep map updates safe across threads
        synchronized (map) {
            // Reloads when the path is absent or mapped to null. A failed load caches DEFAULT, so
            // later calls return it without retrying the asset.
            if (!map.containsKey(assetPath) || map.get(assetPath) == null) {
                try {
                    map.put(assetPath, Typeface.createFromAsset(ctx.getAssets(), assetPath));
                } catch (Exception e2) {
                    e2.printStackTrace();
                    map.put(assetPath, Typeface.DEFAULT);
                    return Typeface.DEFAULT;
                }
            }
            return (Typeface) map.get(assetPath);
        }
    }

    public final int getPrimaryColor() {
        // Returns a resource id, not a color value; callers must resolve it through resources.
        return R.color.GhostWhite;
    }

    public final int getSecondaryColor() {
        return R.color.GhostWhite;
    }

    public final int getBackgroundColor() {
        return getGrayColor();
    }

    public final int getHighlightColor() {
        return R.color.GhostWhite;
    }

    public final int getGrayColor() {
        // Unlike the resource getters, this returns a packed color: 0x5a5a5a is 5921370, and
        // subtracting 16777216 gives -10855846, which is 0xFF5A5A5A, an opaque gray.
        return Integer.parseInt("5a5a5a", CharsKt.checkRadix(16)) - 16777216;
    }

    public final int getAccentColor() {
        return getGrayColor();
    }

    public final Typeface getGeorgiaTypeface(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return loadTypeface(ctx, "fonts/Georgia.ttf");
    }

    public final Typeface getRobotoMediumTypeface(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return loadTypeface(ctx, "fonts/roboto_medium.ttf");
    }

    public final Typeface getRobotoRegularTypeface(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        return loadTypeface(ctx, "fonts/roboto_regular.ttf");
    }

}
