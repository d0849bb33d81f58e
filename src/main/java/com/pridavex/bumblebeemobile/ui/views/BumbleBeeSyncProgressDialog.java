/*
 * Displays sync progress in three rows (photo, location, record) plus a message line, and stays
 * open until OK is pressed. All views are looked up in onCreate, so the update methods must be
 * called only after the dialog has been created, for example after show(); before that the fields
 * are null. Photo and location rows are all-or-nothing. The record row takes a percentage, and
 * updateMessage shows, hides and colours the prompt by type.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pridavex.bumblebeemobile.R;
import com.pridavex.bumblebeemobile.utils.ViewUtils;

public class BumbleBeeSyncProgressDialog extends Dialog {

    private Context context;

    private TextView percentRecord, percentLocation, percentPhoto;

    private ProgressBar progressRecord, progressLocation, progressPhoto;

    private TextView message;

    /**
     * Type codes for updateMessage: OK hides the message, and WARN or ERROR show it in goldenrod
     * or red.
     */
    public static final int OK = 0x00;
    public static final int WARN = 0x01;
    public static final int ERROR = 0x02;

    private float width;

    public BumbleBeeSyncProgressDialog(Activity context) {
        super(context);
        this.context = context;
        this.width = ViewUtils.getWindowDimensions(context)[0] * 0.8f;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.content_dialog_sync_progress,null);
        setContentView(dialogView,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        setCancelable(false);

        progressPhoto = (ProgressBar) dialogView.findViewById(R.id.sync_progress_photo_progress);
        progressLocation = (ProgressBar) dialogView.findViewById(R.id.sync_progress_location_progress);
        progressRecord = (ProgressBar) dialogView.findViewById(R.id.sync_progress_record_progress);

        percentPhoto = (TextView) dialogView.findViewById(R.id.sync_progress_photo_percent);
        percentLocation = (TextView) dialogView.findViewById(R.id.sync_progress_location_percent);
        percentRecord = (TextView) dialogView.findViewById(R.id.sync_progress_record_percent);

        message = (TextView) dialogView.findViewById(R.id.sync_progress_prompt_msg);

        Button ok = (Button) dialogView.findViewById(R.id.sync_progress_ok_btn);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    /**
     * There is no partial state: the row is either full with a green OK, or empty with a red 0%.
     */
    public void updatePhotoProgress(boolean isFinished) {
        if(isFinished) {
            progressPhoto.setProgress(100);
            percentPhoto.setTextColor(context.getColor(R.color.green));
            percentPhoto.setText(context.getString(R.string.OK));
        } else {
            progressPhoto.setProgress(0);
            percentPhoto.setTextColor(context.getColor(R.color.red));
            percentPhoto.setText(context.getString(R.string.percentage,0));
        }
    }

    /**
     * Same two-state behaviour as the photo row, applied to the location row.
     */
    public void updateLocationProgress(boolean isFinished) {
        if(isFinished) {
            progressLocation.setProgress(100);
            percentLocation.setTextColor(context.getColor(R.color.green));
            percentLocation.setText(context.getString(R.string.OK));
        } else {
            progressLocation.setProgress(0);
            percentLocation.setTextColor(context.getColor(R.color.red));
            percentLocation.setText(context.getString(R.string.percentage,0));
        }
    }

    public void updateRecordProgress(int progress) {
        // ProgressBar clamps the value to its range, so the check below reads the stored value,
        // not the argument, while the text shows the argument as given.
        progressRecord.setProgress(progress);
        percentRecord.setText(context.getString(R.string.percentage,progress));

        // This only ever sets green: once green, a later lower value keeps the green text.
        if(progressRecord.getProgress() == 100) {
            percentRecord.setTextColor(context.getColor(R.color.green));
        }
    }

    public void updateMessage(int type,String msg) {
        if(type == OK) {
            // Any type other than OK makes the message visible, including codes outside the three
            // constants.
            message.setVisibility(View.GONE);
        } else {
            message.setVisibility(View.VISIBLE);
        }

        // A type other than WARN or ERROR leaves the text colour as it was.
        if(type == WARN) {
            message.setTextColor(context.getColor(R.color.goldenrod));
        } else if(type == ERROR) {
            message.setTextColor(context.getColor(R.color.red));
        }
        // The text is set even when hidden, so it is already present if a later call shows it.
        message.setText(msg);
    }
}
