/*
 * Small helpers for Android UI code: they show or hide several views at once, enable or disable
 * buttons, uncheck checkboxes, and change window settings for an activity.
 */
package com.pridavex.bumblebeemobile.utils;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

public class ViewUtils {

    /**
     * Only GONE views are made VISIBLE; INVISIBLE views stay as they are.
     */
    public static void setViewVisible(View... views) {

        for (View view : views) {
            if (view.getVisibility() == View.GONE)
                view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only VISIBLE views are made GONE; INVISIBLE views stay as they are.
     */
    public static void setViewGone(View... views) {
        for (View view : views) {
            if (view.getVisibility() == View.VISIBLE)
                view.setVisibility(View.GONE);
        }
    }

    public static void enableButton(Button button) {
        button.setClickable(true);
        button.setEnabled(true);
    }

    public static void disableButton(Button button) {
        button.setClickable(false);
        button.setEnabled(false);
    }

    /**
     * Only clears the check mark; the boxes stay enabled and clickable.
     */
    public static void disableCheckBox(CheckBox... checkBoxes) {
        for (CheckBox checkBox : checkBoxes) {
            if (checkBox.isChecked())
                checkBox.setChecked(false);
        }
    }

    /**
     * Returns an array holding width at index 0 and height at index 1, in pixels.
     */
    public static int[] getWindowDimensions(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();


        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return new int[]{width, height};
    }

    public static void keepWindowScreenOn(Activity activity) {
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * colorArrays is a color resource id, resolved once for each bar, so both bars get the same
     * color. If any call throws, the trace is printed and the steps after it are skipped.
     */
    public static void setWindowStatus(Activity activity, int colorArrays) {
        // Modify style of window status and navigation bars
        try {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getColor(colorArrays));
            window.setNavigationBarColor(activity.getColor(colorArrays));
            // Keeps the soft keyboard hidden whenever this window gets focus.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
