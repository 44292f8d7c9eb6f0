/*
 * Intro screen whose tv_login button opens LogoutMainAct, where the SMS-confirmed logout runs.
 */
package com.alberia.hs.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;

public class LogoutMainAct2 extends BaseAct {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_logout_main2);
        findViewById(R.id.tv_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so backing out of LogoutMainAct returns here.
                startActivity(new Intent(LogoutMainAct2.this,LogoutMainAct.class));
            }
        });
    }
}
