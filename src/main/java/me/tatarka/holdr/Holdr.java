package me.tatarka.holdr;

import android.view.View;

/**
 * Base class for generated view holders; stores the root view.
 */
public abstract class Holdr {

    private final View view;

    /**
     * The root view is fixed at construction and never replaced.
     */
    public Holdr(View view) {
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
