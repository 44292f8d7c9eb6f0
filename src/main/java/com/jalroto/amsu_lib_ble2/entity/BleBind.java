/*
 * Carries a text and a boolean state, plus an optional BindDialog progress value; the two-argument
 * constructor leaves bindProgress null.
 */
package com.jalroto.amsu_lib_ble2.entity;

import com.jalroto.amsu_lib_ble2.view.BindDialog;

public class BleBind {

    public String content;
    public boolean state;
    public BindDialog.BindProgress bindProgress;

    public BleBind(String content, boolean state) {
        this.content = content;
        this.state = state;
    }

    public BleBind(BindDialog.BindProgress bindProgress,String content, boolean state) {
        this.bindProgress = bindProgress;
        this.content = content;
        this.state = state;
    }
}
