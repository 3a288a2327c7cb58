/*
 * Runs work on a new background thread behind a non-cancelable progress dialog, then, on the UI
 * thread, closes that dialog, shows the work's result text in a second dialog when it is
 * non-empty, and calls the optional end callback. The _dialog field holds the progress dialog
 * first and the result dialog afterwards. Progress-reporting work gets a callback before it runs,
 * and each value it reports rewrites the dialog text on the UI thread.
 */
package ru.brirerio.dui;

import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;

public class DiallogWorker {
    private String _titleDialog;
    private String _contentDialog;
    /**
     * Optional; when null, OnEndExecute skips the final action.
     */
    private EndWorkerDialog _endWorkerDialog;
    private MaterialDialog _dialog;
    private AppCompatActivity _parentActivity;

    public DiallogWorker(AppCompatActivity appCompatActivity, String aTitle, String aInfo) {
        _parentActivity = appCompatActivity;
        _titleDialog = aTitle;
        _contentDialog = aInfo;
    }

    public DiallogWorker(AppCompatActivity appCompatActivity, String aTitle, String aInfo, EndWorkerDialog endWorkerDialog) {
        _parentActivity = appCompatActivity;
        _titleDialog = aTitle;
        _contentDialog = aInfo;
        _endWorkerDialog = endWorkerDialog;
    }

    /**
     * Dismisses only a dialog still on screen, but clears the field either way, so a second call
     * does nothing.
     */
    private void closeDialog() {
        if (_dialog != null) {
            if (_dialog.isShowing())
                _dialog.dismiss();
            _dialog = null;
        }
    }

    /**
     * Builds and shows the dialog before starting the thread, so it must be called on a thread
     * that can show UI; title and content are set only when non-empty.
     */
    public void Execute(final IRunnableWork aRunnableWork) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(_parentActivity);
        builder.cancelable(false);
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        if (!TextUtils.isEmpty(_contentDialog)) {
            builder.content(_contentDialog);
        }
        if (!TextUtils.isEmpty(_titleDialog)) {
            builder.title(_titleDialog);
        }
        _dialog = builder.build();
        _dialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (aRunnableWork instanceof ProgressRunnableWork) {
                    ProgressRunnableWork progressRunnableWork = ((ProgressRunnableWork) aRunnableWork);
                    // Set inside the background thread but before DoExecute, so every progress
                    // report from the work already has a target.
                    progressRunnableWork.setProgressRunnableWorkCallBack(new ProgressRunnableWork.ProgressRunnableWorkCallBack() {
                        @Override
                        public void progresTo(final int progress) {
                            _parentActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressRunnableWork progressRunnableWork = ((ProgressRunnableWork) aRunnableWork);
                                    // Replaces the dialog text; for example, format "Done %d%%"
                                    // with progress 40 gives "Done 40%".
                                    _dialog.setContent(String.format(progressRunnableWork.getFormatProcessString(), progress));
                                }
                            });

                        }
                    });
                }
                aRunnableWork.DoExecute();
                // Posted to the UI thread because OnEndExecute closes and builds dialogs.
                _parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        OnEndExecute(aRunnableWork);
                    }
                });
            }
        }).start();
    }

    private void OnEndExecute(IRunnableWork aRunnableWork) {
        closeDialog();
        // An empty or null result shows no result dialog, but the end callback still runs.
        if (!TextUtils.isEmpty(aRunnableWork.GetResult())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(_parentActivity);
            if (!TextUtils.isEmpty(_titleDialog)) {
                builder.title(_titleDialog);
            }
            builder.content(aRunnableWork.GetResult());
            builder.negativeText("OK");
            _dialog = builder.build();
            _dialog.show();
        }
        if (_endWorkerDialog != null)
            _endWorkerDialog.OnFinalAction();
    }
}
