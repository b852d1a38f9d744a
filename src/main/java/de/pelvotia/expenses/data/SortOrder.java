/*
 * Lists three sort orders, each constant overriding getIconRes to return its own drawable
 * resource.
 */
package de.pelvotia.expenses.data;

import de.pelvotia.expenses.R;

public enum SortOrder {

    ALPHABETICALLY {
        @Override
        public final int getIconRes() {
            return R.drawable.ic_sort_alpha;
        }
    },
    MOST_USED {
        @Override
        public final int getIconRes() {
            return R.drawable.ic_sort_used;
        }
    },
    LAST_USED {
        @Override
        public final int getIconRes() {
            return R.drawable.ic_sort_latest;
        }
    };

    /**
     * Each constant has to supply its own icon.
     */
    public abstract int getIconRes();

}
