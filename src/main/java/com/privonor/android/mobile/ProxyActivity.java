/*
 * Opens a lightweight intermediate activity that a caller can use to launch another activity and
 * get its result back through a listener. open hands the listener to the shared RequestManager,
 * which takes an id from a FreeIdList, stores a Request under that id, and starts ProxyActivity
 * with the id in an intent extra. onCreate pops the matching Request and reports
 * onProxyActivityOpened with the running activity. onProxyActivityClosed is then reported once:
 * from onActivityResult with a Result, from onResume after the activity was paused and no result
 * arrived, or from onDestroy. The wrapping listener frees the id when it runs.
 */
package com.privonor.android.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Internal proxy activity.
 */
public final class ProxyActivity extends AppCompatActivity {
    /**
     * Set only when onCreate finds a pending request, so it stays null for an instance that
     * finished right away; onDestroy checks for that.
     */
    public IListener mActiveListener = null;
    /**
     * Becomes true on the first pause, which is expected once the caller launches another activity
     * on top of this one.
     */
    public boolean mWasAlreadyPaused = false;
    /**
     * Guards the close callback so handleFinish and onDestroy together report it at most once.
     */
    public boolean mWasAlreadyClosed = false;

    /**
     * Represents the result of an {@link #startActivityForResult} flow.
     */
    public static final class Result {
        final public int requestCode;
        final public int code;
        final public Intent data;

        public Result(int requestCode, int code, Intent data) {
            this.requestCode = requestCode;
            this.code = code;
            this.data = data;
        }

        /**
         * Returns the request code supplied to {@link #startActivityForResult}.
         */
        public int getRequestCode() {
            return requestCode;
        }

        /**
         * Returns the result code returned to {@link #startActivityForResult} flow.
         */
        public int getCode() {
            return code;
        }

        /**
         * Returns the data returned to {@link #startActivityForResult} flow.
         */
        @Nullable
        public Intent getData() {
            return data;
        }
    }

    /**
     * Listens to lifecycle event of the proxy activity.
     */
    public interface IListener {
        /**
         * Invoked when the opening of the proxy activity is completed.
         */
        void onProxyActivityOpened(@NonNull Activity proxyActivity);
        /**
         * Invoked when the closing of the proxy activity is completed.
         * @param result Result
         */
        void onProxyActivityClosed(@Nullable Result result);
    }

    /**
     * listener always holds the wrapper built in startActivity, which checks the caller's listener
     * for null itself.
     */
    private final static class Request {
        public final int id;
        @NonNull public final IListener listener;

        public Request(int id, IListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }

    private final static class RequestManager {
        public RequestManager() {}
        public final static int MAX_NUM_ACTIVITIES = 4;
        /**
         * Key of the intent extra that carries the request id from startActivity to
         * popPendingRequest.
         */
        public static final String INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID = String.format("%08X", 0xA37F3031);
        /**
         * Allows at most MAX_NUM_ACTIVITIES requests at once; an id is returned only when its
         * request's close callback runs.
         */
        public final FreeIdList idAllocator = new FreeIdList(MAX_NUM_ACTIVITIES);
        public final ArrayList<Request> pendingRequests = new ArrayList<>();
        /**
         * Holder idiom: the instance is created on the first getInstance call, and class
         * initialization makes sure only one is ever created.
         */
        private static final class InstanceHolder {
            public static final RequestManager instance = new RequestManager();
        }
        public static RequestManager getInstance() {
            return InstanceHolder.instance;
        }

        /**
         * Logs the call, then starts the activity if an intent is given.
         */
        public static void safeStartActivity(Activity activity, Intent intent) {
            com.safedk.android.utils.Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
            if (intent == null) {
                return;
            }
            activity.startActivity(intent);
        }

        /**
         * Stores the request before it starts the activity, so that onCreate can look up the id it
         * finds in the intent.
         */
        public void startActivity(Activity activity, final IListener listener) throws Exception {
            final int id = idAllocator.alloc();
            // A result of zero or below means no id is free, for example while MAX_NUM_ACTIVITIES
            // requests are still open.
            if (id <= 0) {
                throw new Exception("Too many pending activities (cannot allocate a new ID for proxy activity)");
            }

            Intent intent = new Intent(activity, ProxyActivity.class);
            intent.putExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, id);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            pendingRequests.add(new Request(id, new IListener() {
                @Override
                public void onProxyActivityOpened(@NonNull Activity proxyActivity) {
                    if (listener != null) {
                        listener.onProxyActivityOpened(proxyActivity);
                    }
                }

                @Override
                public void onProxyActivityClosed(@Nullable Result result) {
                    // Frees the id before forwarding the call, so it goes back to the pool even
                    // when no caller listener was given.
                    idAllocator.free(id);
                    if (listener != null) {
                        listener.onProxyActivityClosed(result);
                    }
                }
            }));

            safeStartActivity(activity, intent);
        }
        /**
         * Searches the list linearly and removes the match, so a second lookup with the same
         * intent returns null.
         */
        public Request popPendingRequest(Intent intent) {
            // A missing extra reads as 0, and that never matches, because startActivity rejects
            // ids of zero or below.
            int requestId = intent.getIntExtra(INTERNAL_INTENT_EXTRA_PENDING_ACTIVITY_ID, 0);
            if (requestId > 0) {
                for (int i = 0; i < pendingRequests.size(); ++i) {
                    Request request = pendingRequests.get(i);
                    if (request.id == requestId) {
                        pendingRequests.remove(i);
                        return request;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Opens a proxy activity used only to intercept the result
     * of an {@code activity.startActivityForResult(...)} call.
     * @param activity Activity.
     * @param listener (Optional) Listened to opened/closed events.
     */
    public static void open(Activity activity, @Nullable IListener listener) throws Exception {
        RequestManager.getInstance().startActivity(activity, listener);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);

        // A non-null state means the system re-created the activity; its request was already
        // popped, so it only finishes.
        if (savedInstanceState != null) {
            finish();
        } else {
            Request request = RequestManager.getInstance().popPendingRequest(getIntent());
            if (request == null) {
                // Finishes without any callback because no listener was bound; onDestroy then also
                // stays silent.
                finish();
            } else {
                mWasAlreadyPaused = false;
                mWasAlreadyClosed = false;
                mActiveListener = request.listener;
                // The caller gets this activity and can launch its own activity from it; the
                // result comes back through onActivityResult.
                mActiveListener.onProxyActivityOpened(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Android delivers onActivityResult before onResume, so when a result came, handleFinish
        // has already closed and this call does nothing; otherwise the closed callback gets null.
        if (mWasAlreadyPaused) {
            handleFinish(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mWasAlreadyPaused = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers the case where the activity goes away without a result or a resume, such as the
        // system finishing it.
        if (!mWasAlreadyClosed && mActiveListener != null) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // The listener gets the result and finish is requested before the base class handles the
        // call.
        handleFinish(new Result(requestCode, resultCode, data));
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Marks the instance closed, reports to the listener and finishes; a later onDestroy sees the
     * flag and does not report again.
     */
    private void handleFinish(@Nullable Result result) {
        if (!mWasAlreadyClosed) {
            mWasAlreadyClosed = true;
            mActiveListener.onProxyActivityClosed(result);
            finish();
        }
    }
}
