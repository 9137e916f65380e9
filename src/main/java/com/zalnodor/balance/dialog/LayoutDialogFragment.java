/*
 * Subclasses such as FeatureListDialog supply only a layout id through getLayoutId; onCreateView
 * inflates it and onCreateDialog prepares the hosting dialog window.
 */
package com.zalnodor.balance.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Базовый класс для отображения диалоговых окон, которые основаны на собственном LayoutView.
 * <p>
 * Также отключает заголовок диалога и задаёт окну белый фон.
 */
public abstract class LayoutDialogFragment extends DialogFragment {
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing the container without attaching lets the layout take its params while leaving
        // attachment to the DialogFragment.
        return getActivity().getLayoutInflater().inflate(getLayoutId(), container, /* attachToRoot= */ false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before setContentView below, as Android rejects
        // feature requests once content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ViewGroup rootView = new FrameLayout(getActivity());
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setContentView(rootView);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            // Wrap-content sizing lets the window follow its content instead of the default dialog
            // width.
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    @LayoutRes
    protected abstract int getLayoutId();
}
