/*
 * Asks for a line of text, with an optional message and captcha image, and reports the outcome to
 * the hosting activity. That activity must implement ResultCallback, DialogButtonListener and
 * DialogCallback, or the casts throw ClassCastException. The title, message, input type and
 * captcha bytes travel in the arguments. onCreate reads them and decodes the bytes into a bitmap
 * once, and onCreateDialog builds the view and keeps the EditText. onClick and onCancel then
 * forward the result.
 */
package com.zalnodor.balance.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zalnodor.balance.R;

/**
 * Dialog asking for text input, optionally showing a captcha image.
 */
public class CaptchaInputDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener {

    public static final String TAG = "j";

    private String title;
    private String message;

    /**
     * Overwritten in onCreate from the arguments, where getInt yields 0 if the key is absent.
     */
    private int inputType = InputType.TYPE_CLASS_TEXT;

    /**
     * Stays null when no captcha bytes were given, or when BitmapFactory cannot decode them.
     */
    private Bitmap captchaBitmap;

    /**
     * Set in onCreateDialog, so onClick relies on the dialog having been built before any button
     * press.
     */
    private EditText inputEdit;

    public static CaptchaInputDialog newInstance(Fragment targetFragment, String title,
                                                 String message, int inputType, byte[] captcha) {
        CaptchaInputDialog dialog = new CaptchaInputDialog();
        Bundle args = new Bundle();
        args.putString("arg_key_title", title);
        args.putString("arg_key_message", message);
        args.putInt("arg_key_input_type", inputType);
        // The key is written only for non-null bytes, and onCreate uses containsKey on it to
        // decide whether to decode.
        if(captcha != null) args.putByteArray("arg_key_captcha_data", captcha);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        title = args.getString("arg_key_title");
        message = args.getString("arg_key_message");
        inputType = args.getInt("arg_key_input_type");

        if(args.containsKey("arg_key_captcha_data")){
            final byte[] captcha = args.getByteArray("arg_key_captcha_data");
            captchaBitmap = BitmapFactory.decodeByteArray(captcha, 0, captcha.length);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // OK sends the typed text through ResultCallback, and every other button, here Cancel,
        // goes to DialogButtonListener with its button code.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final String text = inputEdit.getText().toString();
            ((ResultCallback) getActivity()).onResult(text);
        } else {
			((DialogButtonListener) getActivity()).onDialogButton(dialog, which);
        }
    }

    /**
     * Back presses and outside touches report through DialogCallback instead of the button
     * listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        ((DialogCallback) getActivity()).onDialog(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final FragmentActivity context = getActivity();
        final View layout = View.inflate(context, R.layout.popup_edittext_dialog_layout, null);

        final ImageView imageView = (ImageView) layout
                .findViewById(R.id.popup_captcha_dialog_image);

        inputEdit = (EditText) layout.findViewById(R.id.popup_editbox_dialog_edit);
        // The caller's input type, such as a number or password type, controls the keyboard and
        // how text is shown.
        inputEdit.setInputType(inputType);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, this)
                .setOnCancelListener(this);

        // The message is set only when non-empty, so an empty or null message adds no message
        // area.
        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        final AlertDialog dialog = builder.create();

        // Without a bitmap, the image view keeps whatever visibility the layout gives it.
        if(captchaBitmap != null) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(captchaBitmap);
        }

        return dialog;
    }

}
