/*
 * Reports with red or green yes/no labels whether a BumbleBee's photo and location are uploaded
 * and whether it has no suspended measures. It is built in onCreate from the object passed to the
 * constructor, is not cancelable, and closes only through its OK button.
 */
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
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.modules.bumblebee.model.BumbleBee;

/**
 * Shows whether photo, location and records have been synchronized.
 */
public class BumbleBeeSyncStatusDialog extends Dialog {

    private Context context;

    private BumbleBee bumbleBee;

    private float width;

    public BumbleBeeSyncStatusDialog(Activity context, BumbleBee bumbleBee) {
        super(context);
        this.context = context;
        this.bumbleBee = bumbleBee;
        // Uses 85% of the first window dimension, slightly wider than the 80% of the sibling
        // dialogs; for example, 1000 gives 850.
        this.width = ViewUtils.getWindowDimensions(context)[0] * 0.85f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.content_dialog_sync_status,null);
        setContentView(dialogView,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);

        TextView photoStatus = (TextView)dialogView.findViewById(R.id.sync_status_photo_value);
        TextView locationStatus = (TextView)dialogView.findViewById(R.id.sync_status_location_value);
        TextView recordStatus = (TextView)dialogView.findViewById(R.id.sync_status_record_value);

        Button ok = (Button) dialogView.findViewById(R.id.sync_status_ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // With a null BumbleBee, all three labels keep their layout text.
        if(this.bumbleBee != null) {
            if(this.bumbleBee.isPhotoUploaded()) {
                photoStatus.setText(R.string.yes);
                photoStatus.setTextColor(context.getColor(R.color.green));
            } else {
                photoStatus.setText(R.string.no);
                photoStatus.setTextColor(context.getColor(R.color.red));
            }
            if(this.bumbleBee.isLocationUploaded()) {
                locationStatus.setText(R.string.yes);
                locationStatus.setTextColor(context.getColor(R.color.green));
            } else {
                locationStatus.setText(R.string.no);
                locationStatus.setTextColor(context.getColor(R.color.red));
            }
            // Records count as synchronized only when the suspended-measures list is empty; one
            // pending measure already gives a red "no".
            if(this.bumbleBee.getSuspendMeasures().size() == 0) {
                recordStatus.setText(R.string.yes);
                recordStatus.setTextColor(context.getColor(R.color.green));
            } else {
                recordStatus.setText(R.string.no);
                recordStatus.setTextColor(context.getColor(R.color.red));
            }
        }
    }
}
