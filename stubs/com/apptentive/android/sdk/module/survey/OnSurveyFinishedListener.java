package com.apptentive.android.sdk.module.survey;

/**
 * Stand-in for Apptentive's survey listener (com.apptentive:apptentive-android); see Apptentive.
 */
public interface OnSurveyFinishedListener {
    void onSurveyFinished(boolean completed);
}
