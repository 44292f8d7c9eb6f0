/*
 * Edits one short text value and hands it back to the caller. The title and starting value come
 * from the intent extras title and value. Tapping save returns the trimmed text under input with
 * result code 1 and closes the screen. Typed or pasted text is limited to ASCII letters, digits,
 * underscore and CJK ideographs, and to 40 characters.
 */
package com.alberia.hs.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alberia.hs.R;
import com.alberia.hs.ui.base.BaseAct;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

import java.util.regex.Pattern;

/**
 * Description：文本输入界面
 */
public class EditInputAct extends BaseAct {

    private EditText etInput;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_input);

        topbarView = findViewById(R.id.topbar);
        topbarView.setRightTitle(getString(R.string.save), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String trim = etInput.getText().toString().trim();
                Intent intent = new Intent();
                intent.putExtra("input", trim);
                // Uses result code 1 rather than RESULT_OK, so the caller must test for 1.
                EditInputAct.this.setResult(1, intent);
                EditInputAct.this.finish();
            }
        });

        etInput = findViewById(R.id.et_input);

        String titletype = getIntent().getStringExtra("title");
        topbarView.setTitle(titletype);
        String value = getIntent().getStringExtra("value");
        // The starting value is set before the filters are attached, so it is not checked against
        // them.
        etInput.setText(value);
        if(!TextUtils.isEmpty(value)){
            if(value.length() > 0){
                etInput.setSelection(value.length());
            }
        }

        InputFilter.LengthFilter nickNameLenFilter = new InputFilter.LengthFilter(40);
        etInput.setFilters(new InputFilter[]{inputFilter, nickNameLenFilter});
    }

    /**
     * This field is initialised at construction, before onCreate attaches it. An inserted chunk
     * containing any other character, such as a space, is rejected whole with a toast. Returning
     * null keeps the input unchanged.
     */
    InputFilter inputFilter = new InputFilter() {

        Pattern pattern = Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5_]");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if ((pattern.matcher(source)).find()) {
                AppToastUtil.showShortToast(EditInputAct.this, getString(R.string.more_label4));
                return "";
            } else {
                return null;
            }
        }
    };

}
