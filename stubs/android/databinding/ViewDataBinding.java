/*
 * A stand-in for the data-binding runtime's ViewDataBinding. The runtime
 * (com.android.databinding:library) is not served by the package registry this project builds
 * from, and the layouts are not run through the data-binding compiler, so the app's bindings are
 * written by hand against this class. It holds only what the app calls: a constructor taking the
 * root view, and getRoot().
 */
package android.databinding;

import android.view.View;

/**
 * The base of the app's hand-written bindings: holds the root view of the bound layout.
 */
public abstract class ViewDataBinding
{
    private final View root;

    protected ViewDataBinding(View root)
    {
        this.root = root;
    }

    /**
     * The outermost view of the bound layout.
     */
    public View getRoot()
    {
        return root;
    }
}
