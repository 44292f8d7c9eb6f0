/*
 * Confirmation screen shown after feedback is sent; its back arrow is hidden, so the single
 * button, which finishes the activity, is the way out.
 */
package com.alberia.hs.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.view.TopbarView;

public class FeedBackSuccessfulActivity extends BaseAct {
    /**
     * Callers use this to get an intent that opens this screen.
     */
    public static Intent createIntent(Context context){
        return new Intent(context,FeedBackSuccessfulActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_feedback_success);
        topbarView = (TopbarView)findViewById(R.id.topbar);
        topbarView.isShowBack(false);
        findViewById(R.id.sentBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }


}
