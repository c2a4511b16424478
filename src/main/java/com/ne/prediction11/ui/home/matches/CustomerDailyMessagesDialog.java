/*
 * Shows one text message in a full-screen transparent dialog with a close button. The static
 * display method stores the message in the arguments bundle and shows the dialog. onCreate reads
 * the message back and sets the style, onStart stretches the window and sets its animation, and
 * onViewCreated puts the text in the layout and makes the close button dismiss. Because the
 * message is kept in arguments, it is still there when the system recreates the dialog through the
 * public no-argument constructor.
 */
package com.ne.prediction11.ui.home.matches;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ne.prediction11.R;

public class CustomerDailyMessagesDialog extends DialogFragment {

    public static final String TAG = "pre_book_dialog";
    private static final String ARG_MESSAGE = "message";

    private String message;

    private ImageView closeButton;
    private TextView dailyMessage;

    /**
     * The fragment manager uses this constructor when it recreates the dialog, and the message
     * then comes from the restored arguments.
     */
    public CustomerDailyMessagesDialog() {
    }

    private CustomerDailyMessagesDialog(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(ARG_MESSAGE, message);
        setArguments(arguments);
    }

    /**
     * Shows the dialog under TAG and returns it so the caller can dismiss it later.
     */
    public static CustomerDailyMessagesDialog display(FragmentManager fragmentManager, String message) {
        CustomerDailyMessagesDialog dailyMessageDialog = new CustomerDailyMessagesDialog(message);
        dailyMessageDialog.show(fragmentManager, TAG);
        return dailyMessageDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no bundle was set, for example if the no-argument
        // constructor is used and the dialog is shown directly.
        Bundle arguments = requireArguments();
        message = arguments.getString(ARG_MESSAGE);
        // The style has to be set before the dialog is built, which is why this runs in onCreate.
        this.setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenTransparentDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide_Fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.daily_message_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.closeButton = view.findViewById(R.id.daily_message_close);
        this.dailyMessage = view.findViewById(R.id.daily_message_text);
        this.dailyMessage.setText(message);
        this.closeButton.setOnClickListener(v -> {
            dismiss();
        });
    }
}
