/*
 * Records in AccountPrefs that the survey was done, but only when the survey callback reports it
 * completed; a survey closed early stores nothing.
 */
package com.zalnodor.balance;

import android.content.Context;

import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;
import com.zalnodor.balance.util.AccountPrefs;

/**
 * Remembers that the user finished the in-app survey.
 */
public final class SurveyDoneListener implements OnSurveyFinishedListener {

    private final Context context;

    public SurveyDoneListener(Context context) {
        // Keeps the application context so that the listener does not hold an activity alive.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onSurveyFinished(boolean completed) {
        if (completed) {
            AccountPrefs.markSurveyDone(context);
        }
    }
}
