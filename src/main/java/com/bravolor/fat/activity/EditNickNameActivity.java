/*
 * Lets the user edit a nickname passed in under "user_nick_name" and returns the new name under
 * "name" with result code 1000. Going back finishes without setting a result.
 */
package com.bravolor.fat.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravolor.fat.R;

public class EditNickNameActivity extends BaseActivity {
    private String userNickName;
    private EditText edittext;
    private String userId;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_edit_nickname;
    }

    @Override
    protected void initGetData() {
        userNickName = getIntent().getStringExtra("user_nick_name");
        findViewById(R.id.back_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        edittext = findViewById(R.id.edittext);
        // Prefilled text gets the cursor placed after its last character.
        if (!TextUtils.isEmpty(userNickName)) {
            edittext.setText(userNickName);
            edittext.setSelection(userNickName.length());
        }
        ((TextView)findViewById(R.id.title)).setText(getResources().getString(R.string.edit_nickName_Title));
        TextView title_tv = findViewById(R.id.title_right);
        title_tv.setText(getResources().getString(R.string.save));
        title_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field or one longer than 20 characters is rejected, each with its
                // own toast: 20 characters pass and 21 fail. The text is not trimmed, so spaces
                // count toward the length and a name made only of spaces is accepted.
                if (TextUtils.isEmpty(edittext.getText())) {
                    Toast.makeText(EditNickNameActivity.this, getString(R.string.nick_name_hiht1), Toast.LENGTH_SHORT).show();
                    return;
                }else if(edittext.getText().toString().length()>20){
                    Toast.makeText(EditNickNameActivity.this, getString(R.string.nick_name_hiht2), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent();
                intent.putExtra("name", edittext.getText().toString());
                setResult(1000, intent);
                finish();
            }

        });

    }


}
