package com.google.android.apps.authenticator.timesync;

import android.os.AsyncTask;

import com.google.android.apps.authenticator.TotpClock;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpResponseException;

import java.io.IOException;

/**
 * Runs one time sync: sets the TotpClock's correction to the network time's distance from device
 * time, in whole minutes, and reports to the attached presenter on the main thread.
 */
public class SyncNowController {

  public enum Result {
    TIME_ALREADY_CORRECT,
    TIME_CORRECTED,
    ERROR_CONNECTIVITY_ISSUE,
    NO_RESPONSE,
    SERVER_ERROR,
    CANCELLED_BY_USER
  }

  /**
   * Both methods are called on the main thread.
   */
  public interface Presenter {
    void onStarted();

    /**
     * message is null on success, else what went wrong.
     */
    void onDone(Result result, String message);
  }

  private final TotpClock mTotpClock;
  private final NetworkTimeProvider mNetworkTimeProvider;
  private Presenter mPresenter;
  private SyncTask mTask;

  public SyncNowController(TotpClock totpClock, NetworkTimeProvider networkTimeProvider) {
    mTotpClock = totpClock;
    mNetworkTimeProvider = networkTimeProvider;
  }

  /**
   * Reports to presenter from now on; the first attach starts the sync.
   */
  public void attach(Presenter presenter) {
    mPresenter = presenter;
    if (mTask == null) {
      mTask = new SyncTask();
      presenter.onStarted();
      mTask.execute();
    }
  }

  /**
   * Stops the sync and reports nothing more to presenter.
   */
  public void detach(Presenter presenter) {
    if (presenter == mPresenter) {
      mPresenter = null;
      mTask.cancel(true);
    }
  }

  /**
   * Stops the sync, leaving the clock as it is, and reports CANCELLED_BY_USER.
   */
  public void abort(Presenter presenter) {
    if (presenter == mPresenter) {
      detach(presenter);
      presenter.onDone(Result.CANCELLED_BY_USER, null);
    }
  }

  private class SyncTask extends AsyncTask<Void, Void, Result> {
    private String mMessage;

    @Override
    protected Result doInBackground(Void... unused) {
      try {
        long networkTime = mNetworkTimeProvider.getNetworkTime();
        int correctionMinutes =
            (int) Math.round((networkTime - System.currentTimeMillis()) / 60000.0);
        if (isCancelled()) {
          return Result.CANCELLED_BY_USER;
        }
        if (correctionMinutes == mTotpClock.getTimeCorrectionMinutes()) {
          return Result.TIME_ALREADY_CORRECT;
        }
        mTotpClock.setTimeCorrectionMinutes(correctionMinutes);
        return Result.TIME_CORRECTED;
      } catch (HttpResponseException e) {
        mMessage = e.getMessage();
        return Result.SERVER_ERROR;
      } catch (NoHttpResponseException e) {
        mMessage = e.getMessage();
        return Result.NO_RESPONSE;
      } catch (IOException e) {
        mMessage = e.getMessage();
        return Result.ERROR_CONNECTIVITY_ISSUE;
      }
    }

    @Override
    protected void onPostExecute(Result result) {
      Presenter presenter = mPresenter;
      mPresenter = null;
      if (presenter != null) {
        presenter.onDone(result, mMessage);
      }
    }
  }
}
