package com.alberia.hs.ui.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments.
 */
public class BaseFrag extends Fragment {
}
