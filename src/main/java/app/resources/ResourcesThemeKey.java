/*
 * Pairs a Resources instance with an optional theme so that the pair can serve as a key in
 * hash-based maps, where two keys match when both parts are equal.
 */
package app.resources;

import android.content.res.Resources;

import java.util.Objects;

public final class ResourcesThemeKey {
    public final Resources resources;
    public final Resources.Theme theme;

    public ResourcesThemeKey(Resources resources, Resources.Theme theme) {
        this.resources = resources;
        this.theme = theme;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ResourcesThemeKey.class != obj.getClass()) {
            return false;
        }
        ResourcesThemeKey that = (ResourcesThemeKey) obj;
        // theme may be null and is compared through Objects.equals; resources must be non-null, or
        // equals throws NullPointerException.
        return this.resources.equals(that.resources) && Objects.equals(this.theme, that.theme);
    }

    @Override
    public final int hashCode() {
        // Hashes the same two fields that equals compares, so equal keys land in the same bucket.
        return Objects.hash(this.resources, this.theme);
    }
}
