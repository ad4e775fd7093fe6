/*
 * Forwards the content description and tooltip text to a SupportMenuItem and returns whatever
 * MenuItem that item's setter returns.
 */
package unnamed;

import android.view.MenuItem;

import androidx.core.internal.view.SupportMenuItem;

public final class MenuItemAccessibility {

    public static MenuItem setContentDescription(SupportMenuItem item, CharSequence description) {
        return item.setContentDescription(description);
    }

    public static MenuItem setTooltipText(SupportMenuItem item, CharSequence tooltip) {
        return item.setTooltipText(tooltip);
    }
}
