package com.pridavex.bumblebeemobile.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.utils.ViewUtils;

/**
 * A notice dialog, 80% of the first window dimension wide, that back and outside touches cannot
 * close; its single OK button dismisses it.
 */
public class NoInternetDialog extends Dialog {

    private float width;

    private Context context;

    public NoInternetDialog(Activity activity) {
        super(activity);
        this.context = activity;
        // For example, 1080 gives 864, which onCreate casts to int for the layout width.
        this.width = ViewUtils.getWindowDimensions(activity)[0] * 0.8f;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = LayoutInflater.from(context).inflate(R.layout.content_dialog_no_internet,null);
        setContentView(view,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Because the dialog is not cancelable, the button below is the user's only way to close
        // it.
        setCancelable(false);

        Button button = (Button) findViewById(R.id.dialog_no_internet_button_ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

}
