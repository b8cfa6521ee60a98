/*
 * Helpers for walking a view hierarchy: finding the nearest ancestor of a given type and listing a
 * ViewGroup's direct children.
 */
package com.telrofen.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class ViewUtils {
    public static <T> T parentOfType(View child, Class<T> type) {
        // The search starts at the parent, so child itself is never returned; null means no
        // ancestor matched.
        ViewParent parent = child.getParent();

        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent);
            }
            parent = parent.getParent();
        }
        return null;
    }

    public static List<View> getChildren(ViewGroup parent) {
        List<View> children = new ArrayList<View>();

        int count = parent.getChildCount();

        // The list is a snapshot in index order; later additions to or removals from parent do not
        // change it.
        for (int i=0; i<count; i++){
            children.add(parent.getChildAt(i));
        }
        return children;
    }
}
