package com.alberia.hs.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.alberia.hs.utils.LoadDialogUtils;
import com.alberia.hs.view.TopbarView;

/**
 * Base of the app's screens. Each screen finds its own topbarView; loadDialogUtils is ready from onCreate on
 * (some screens use it without making their own).
 */
public class BaseAct extends AppCompatActivity {

    protected LoadDialogUtils loadDialogUtils;
    protected TopbarView topbarView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDialogUtils = new LoadDialogUtils(this);
    }
}
