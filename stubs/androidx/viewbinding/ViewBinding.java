/*
 * Stand-in for androidx.viewbinding:viewbinding (Android's build tools ship it; no registry reached
 * here serves it): the one interface that hand-written binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
