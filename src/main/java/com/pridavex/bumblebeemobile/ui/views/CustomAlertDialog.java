/*
 * Reusable alert that shows a message with a rotating loading icon, a warning icon or an error
 * icon. onCreate looks up the views, loads the rotation and applies the type and message given to
 * the constructor. updateContent can later switch the same open dialog, for example from waiting
 * to error, but only after onCreate, because the views are null before that.
 */
package com.pridavex.bumblebeemobile.ui.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.App;
import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.utils.ViewUtils;

/**
 * Customized {@link Dialog} to show something to the user.
 */
public class CustomAlertDialog extends Dialog {

    /**
     * Type codes accepted by the constructor and by updateContent.
     */
    public static final int TYPE_WAITING = 0;
    public static final int TYPE_WARN = 1;
    public static final int TYPE_ERROR = 2;

    private int type;

    private Context context;

    private String msg;

    private ImageView icon;
    private Button button;
    private TextView msgTxt;

    private Animation rotation;

    private float width;

    public CustomAlertDialog(Activity context, int type, String msg) {
        super(context);
        this.msg = msg;
        this.type = type;
        this.context = context;
        this.width = ViewUtils.getWindowDimensions(context)[0] * 0.8f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.content_dialog_alert,null);
        setContentView(dialogView,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);

        msgTxt = (TextView) findViewById(R.id.alert_dialog_msg);
        icon = (ImageView) findViewById(R.id.alert_dialog_icon);
        button = (Button) findViewById(R.id.alert_dialog_button);

        // The animation is loaded once per creation and reused by every later updateContent call.
        rotation = AnimationUtils.loadAnimation(App.getContext(),R.anim.anim_rotation);

        updateContent(type,msg);
    }


    public void updateContent(int type,String msg) {

        msgTxt.setText(msg);
        // Setting the listener again on each call replaces the previous one, so the button always
        // just dismisses.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The button is hidden and the dialog is not cancelable, so a waiting dialog can only be
        // closed from code or by switching it to WARN or ERROR.
        if(type == TYPE_WAITING) {
            icon.setImageResource(R.drawable.ic_loading);
            icon.startAnimation(rotation);
            button.setVisibility(View.GONE);
        } else {
            if(type == TYPE_WARN) {
                // The rotation is stopped before the static icon is set, so a warning shown after
                // waiting does not keep spinning.
                icon.clearAnimation();
                icon.setImageResource(R.drawable.ic_warn);
                button.setVisibility(View.VISIBLE);
            } else if(type == TYPE_ERROR) {
                icon.clearAnimation();
                icon.setImageResource(R.drawable.ic_error);
                button.setVisibility(View.VISIBLE);
            }
        }
    }
}
