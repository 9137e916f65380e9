/*
 * Shows a title and a scrollable body in a layout-based dialog with a close button. newInstance
 * stores the app name and the web pay limitation text as string resource ids in the arguments.
 * onViewCreated reads them back into the views.
 */
package com.zalnodor.balance.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.zalnodor.balance.R;

public final class NotificationDialog extends LayoutDialogFragment {

	public static NotificationDialog newInstance(@StringRes int title, @StringRes int body) {
		final Bundle args = new Bundle();
		args.putInt("ARG_TITLE", R.string.app_name);
		args.putInt("ARG_BODY", R.string.web_pay_android_version_limitation);

		final NotificationDialog fragment = new NotificationDialog();
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_notification_dialog;
	}

	@Override
	public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				dismiss();
			}
		});
		final Bundle args = getArguments();
		((TextView) view.findViewById(R.id.title)).setText(args.getInt("ARG_TITLE"));
		final TextView body = (TextView) view.findViewById(R.id.body);
		body.setText(args.getInt("ARG_BODY"));
		// Lets a body longer than its TextView scroll within it.
		body.setMovementMethod(new ScrollingMovementMethod());
	}

}
