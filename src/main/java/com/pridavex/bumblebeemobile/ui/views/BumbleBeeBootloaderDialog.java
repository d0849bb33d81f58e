/*
 * Asks the user to confirm sending a selected firmware file to the current device through the
 * BOOTLOADER process. The constructor keeps the file and sizes the dialog, onCreate builds the
 * view and wires both buttons to one listener class, and onStart stores the file path and reads
 * the file's bytes into content. The confirm handler therefore uses the bytes read when the dialog
 * was last shown. Confirm sends those bytes only if they exist and fit the size limit, switches
 * DeviceActivity to its progress page and closes; cancel only closes.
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
import com.pridavex.bumblebeemobile.ui.activities.DeviceActivity;
import com.pridavex.bumblebeemobile.utils.FileUtils;
import com.pridavex.bumblebeemobile.utils.ViewUtils;
import com.pridavex.library.control.BumbleBeeActions;
import com.pridavex.library.control.DeviceManager;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * To enter the device bootloading page.
 */
public class BumbleBeeBootloaderDialog extends Dialog {

    private static final Logger logger = LoggerFactory.getLogger(BumbleBeeBootloaderDialog.class);

    /**
     * Static, so it is shared by every dialog of this class; the target MAC is looked up only when
     * the user confirms.
     */
    private static DeviceManager deviceManager = DeviceManager.newInstance();

    /**
     * These codes tell the shared OnClickListenerImpl which button it serves.
     */
    private static final int CODE_BUTTON_NEGATIVE = 0;
    private static final int CODE_BUTTON_POSITIVE = 1;

    private float width;

    private Context context;

    private File sel;
    /**
     * Stays null until onStart runs, and again whenever readFile returns null; the confirm branch
     * checks for this.
     */
    private byte[] content = null;

    public BumbleBeeBootloaderDialog(Activity context, File sel) {
        super(context);
        this.context = context;
        this.sel = sel;
        // The dialog width is 80% of the first window dimension; for example, 1080 gives 864
        // pixels, which onCreate casts to int.
        this.width = ViewUtils.getWindowDimensions(context)[0] * 0.8f;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View dialogView = LayoutInflater.from(context).inflate(R.layout.content_dialog_bootloader,null);
        setContentView(dialogView,new LinearLayout.LayoutParams((int)width, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Back and outside touches do not close it, so only the two buttons can.
        setCancelable(false);

        TextView msg = (TextView) dialogView.findViewById(R.id.bootloader_dialog_msg);
        // The file's name is formatted into the prompt string.
        msg.setText(context.getString(R.string.file_browser_page_dialog_msg,sel.getName()));

        Button cancelBtn = (Button) dialogView.findViewById(R.id.bootloader_dialog_cancel_btn);
        Button confirmBtn = (Button) dialogView.findViewById(R.id.bootloader_dialog_confirm_btn);

        cancelBtn.setOnClickListener(new OnClickListenerImpl(CODE_BUTTON_NEGATIVE));

        confirmBtn.setOnClickListener(new OnClickListenerImpl(CODE_BUTTON_POSITIVE));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the dialog is shown, so showing it again records the path again
        // and reads the file again.
        FileUtils.writeFilePath(context,sel);
        content = FileUtils.readFile(sel);
    }

    private class OnClickListenerImpl implements View.OnClickListener {

        private int code;

        public OnClickListenerImpl(int code) {
            this.code = code;
        }

        @Override
        public void onClick(View v) {
            switch (code) {
                case CODE_BUTTON_NEGATIVE:
                    dismiss();
                    break;
                case CODE_BUTTON_POSITIVE:
                    // the firmware image must fit in 256 KiB
                    if(content != null && content.length <= 262144) {
                        BumbleBeeActions.startProcess(deviceManager.getCurrentDevice().getMac(), "BOOTLOADER", content);
                        // The progress page is entered only after the process has been started.
                        DeviceActivity.enterProgressPage(5,false,0);
                        dismiss();
                    } else {
                        // An oversized or unreadable image is only logged: nothing is sent, and the dialog
                        // simply closes.
                        dismiss();
                        logger.error("There is no enough space to bootloader");
                    }
                    break;
            }
        }
    }
}
