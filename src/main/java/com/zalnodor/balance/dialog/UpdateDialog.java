/*
 * Shows an update notice, plus a second web pay page when any listed account's provider type maps
 * to a non-empty code in WebPayDialog.serviceCodes. onStart restarts loader 2 to query the
 * accounts. onLoadFinished hides the progress view, shows the first page and, on a match, sets
 * webPayPagePending and shows the page dots. The button handler reads that flag, so one press
 * switches pages and the next dismisses.
 */
package com.zalnodor.balance.dialog;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnodor.balance.R;
import com.zalnodor.balance.core.content.BalanceContract;

public final class UpdateDialog extends LayoutDialogFragment implements LoaderManager.LoaderCallbacks {

	private View updateProgress;
	private View pointsLayout;
	private ImageView firstPoint;
	private ImageView secondPoint;

	private TextView updateBody;
	private View updateBodyWebPay;

	/**
	 * True between a match in onLoadFinished and the next button press.
	 */
	private boolean webPayPagePending;

	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_update_light_theme;
	}

	@Override
	public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.update_dialog_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The first press while the web pay page is pending shows it and swaps the page dots;
				// the next press closes the dialog.
				if (webPayPagePending) {
					webPayPagePending = false;
					updateBody.setVisibility(View.INVISIBLE);
					updateBodyWebPay.setVisibility(View.VISIBLE);
					firstPoint.setColorFilter(Color.GRAY);
					secondPoint.setColorFilter(Color.BLACK);
				} else {
					dismiss();
				}
			}
		});
		updateProgress = view.findViewById(R.id.update_dialog_progress);
		pointsLayout = view.findViewById(R.id.points_layout);
		firstPoint = (ImageView) view.findViewById(R.id.first_point);
		secondPoint = (ImageView) view.findViewById(R.id.second_point);
		updateBody = (TextView) view.findViewById(R.id.update_dialog_body);
		updateBodyWebPay = view.findViewById(R.id.update_dialog_body_web_pay);
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Restarting instead of initializing runs a fresh query on every start, so the page choice
		// reflects current accounts.
		getLoaderManager().restartLoader(2, null, this);
	}

	@Override
	@NonNull
	public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
			case 2:
				// Loads provider type and status of every account whose status is not 102, in list
				// order.
				return new CursorLoader(
						getActivity(),
						BalanceContract.Accounts.ACCOUNTS_URI,
						new String[]{
								"account_provider_type",
								"account_status"},
						"account_status<>102",
						null,
						"account_order_index");
			default:
				// Only loader id 2 is created here.
				throw new RuntimeException();
		}
	}

	@Override
	public final void onLoadFinished(@NonNull Loader loader, Object data) {
		final Cursor cursor = (Cursor) data;
		// Each result resets the dialog to the first page, even if the web pay page was showing.
		updateProgress.setVisibility(View.GONE);
		updateBody.setVisibility(View.VISIBLE);
		updateBodyWebPay.setVisibility(View.INVISIBLE);
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			// The column index is looked up on the first row only. If the column is missing it
			// stays -1 and the loop just walks the rows.
			int typeIndex = -1;
			while (!cursor.isAfterLast()) {
				if (typeIndex == -1) {
					typeIndex = cursor.getColumnIndex("account_provider_type");
				}
				if (typeIndex != -1) {
					// The break stops at the first account with a non-empty service code.
					if (!TextUtils.isEmpty(WebPayDialog.serviceCodes.get(cursor.getString(typeIndex)))) {
						webPayPagePending = true;
						pointsLayout.setVisibility(View.VISIBLE);
						firstPoint.setColorFilter(Color.BLACK);
						secondPoint.setColorFilter(Color.GRAY);
						break;
					}
				}
				cursor.moveToNext();
			}
		}
	}

	/**
	 * Nothing is kept from the cursor, so there is nothing to release.
	 */
	@Override
	public final void onLoaderReset(@NonNull Loader loader) {
	}

}
