/*
 * Lets the user edit one short text value: it arrives in the value extra, the field starts with it
 * and the cursor at its end, and a counter shows the current length out of 15 as it changes. The
 * Save action in the top bar returns the trimmed text in the input extra with result code 1 and
 * closes the screen.
 */
package com.alberia.hs.ui.data;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.alberia.hs.view.TopbarView;

public class DataEditInputAct extends BaseAct {

    private EditText etOhter;
    private TextView tvOther;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_data_edit_input);
        topbarView = (TopbarView) findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String input = etOhter.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("input",input);
                // Result code 1, not RESULT_OK, so the caller must check for 1.
                setResult(1,intent);
                finish();
            }
        });
        etOhter = (EditText) findViewById(R.id.et_other);
        tvOther = (TextView) findViewById(R.id.tv_other);


        String value  = getIntent().getStringExtra("value");
        etOhter.setText(value);
        // With no initial value the counter keeps its layout text until the first edit.
        if(!TextUtils.isEmpty(value) && value.length()>0){
            etOhter.setSelection(value.length());
            int total = value.length();
            String content = total+"/15";
            tvOther.setText(content);
        }
        etOhter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Counts the untrimmed length, spaces included, while the saved value is trimmed.
                int total = etOhter.getText().length();
                String content = total+"/15";
                tvOther.setText(content);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }
}
