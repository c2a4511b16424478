/*
 * Styles a Snackbar in place: white text, the accent colour on the action when a context is given,
 * and the message capped at three lines. The message view is found by walking the snackbar's view
 * tree, not by a view id.
 */
package com.ne.prediction11.ui.framework.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ne.prediction11.R;

/**
 * Common look of the app's snackbars; call before show().
 */
public class SnackbarHelper {

    private static final int MAX_LINES = 3;

    public static void configSnackbar(Context context, Snackbar snackbar) {
        snackbar.setTextColor(Color.WHITE);
        // With a null context the action keeps its default colour; the other settings still apply.
        if (context != null) {
            snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
        TextView messageView = findMessageView(snackbar.getView());
        if (messageView != null) {
            messageView.setMaxLines(MAX_LINES);
        }
    }

    /**
     * The message is the first TextView of the snackbar layout that is not the action Button.
     */
    private static TextView findMessageView(View view) {
        // Button extends TextView, so it is excluded here or the action could be taken for the
        // message.
        if (view instanceof TextView && !(view instanceof Button)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are searched depth-first in layout order, so the first matching TextView
            // wins; null comes back if there is none.
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findMessageView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
