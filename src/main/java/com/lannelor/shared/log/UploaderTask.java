/*
 * Runs one upload on a background thread and forwards its progress and outcome to the given
 * Uploader.
 */
package com.lannelor.shared.log;

import android.os.AsyncTask;

import com.ib.utils.IProgressListener;

import utils.S;

public class UploaderTask extends AsyncTask<Uploader, Integer, UploaderTask.Result> implements IProgressListener {
    public final String m_fileName;

    public UploaderTask(String fileName) {
        m_fileName = fileName;
    }

    public Uploader m_uploader;

    public enum Result {
        OK, FAILED, INTERRUPTED;
    }

    @Override
    public UploaderTask.Result doInBackground(Uploader... params) {
        // Only the first argument is used; it is kept for the later progress and completion calls.
        m_uploader = params[0];
        try {
            if (m_uploader.createBundleAndUpload(this, m_fileName)) {
                return Result.OK;
            } else {
                return UploaderTask.Result.FAILED;
            }
        } catch (Throwable t) {
            S.err("uploadBitmapaAndLogToIB failed", t);
        }
        return Result.FAILED;
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        m_uploader.progress(progress[0]);
    }

    @Override
    public void onPostExecute(Result result) {
        // A cancelled task reports INTERRUPTED, whatever doInBackground returned.
        m_uploader.uploadCompleted(isCancelled() ? Result.INTERRUPTED : result);
    }

    @Override
    public void progress(int percent) {
        // Multiplies the listener's value by ten before publishing it, so 5 reaches the dialog as
        // 50.
        publishProgress(percent * 10);
    }

    public String fileName() {
        return m_fileName;
    }
}
