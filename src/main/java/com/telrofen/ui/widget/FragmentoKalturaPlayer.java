/*
 * Declares an empty fragment with no view or behavior of its own.
 */
package com.telrofen.ui.widget;

import androidx.fragment.app.Fragment;

public class FragmentoKalturaPlayer extends Fragment {
}
