/*
 * Stand-in for the AndroidX viewbinding library, which no registry here serves; own code, not
 * the library's. Holds only the member that the app's bindings implement: the root of the bound
 * view tree.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
