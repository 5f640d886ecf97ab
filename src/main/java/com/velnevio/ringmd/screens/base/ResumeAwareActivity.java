package com.velnevio.ringmd.screens.base;

public abstract class ResumeAwareActivity extends BaseFragment {

    interface ResumeCallback {
        void invoke();
    }

    private boolean callbackInvoked = false;
    private ResumeCallback resumeCallback;

    @Override
    public void onResume() {
        super.onResume();

        // The callback runs on the first resume after it is set. Later resumes skip it.
        if (!callbackInvoked && resumeCallback != null) {
            resumeCallback.invoke();
            callbackInvoked = true;
        }
    }
}
