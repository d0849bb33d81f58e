/*
 * Stand-in for ExpandableLinearLayout of the com.github.aakira:expandablelayout library, which no
 * registry here serves. It keeps only the call the app makes (setExpanded): a LinearLayout that
 * shows its content when expanded and hides it when collapsed, without animation.
 */
package com.github.aakira.expandablelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ExpandableLinearLayout extends LinearLayout {

    public ExpandableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpanded(boolean expanded) {
        setVisibility(expanded ? VISIBLE : GONE);
    }
}
