/*
 * Runs a runtime permission request through a headless fragment attached to the given activity and
 * reports a single boolean. request finds or adds the fragment under TAG, then requestNow stores
 * the callback and asks the system. onRequestPermissionsResult clears the pending state and calls
 * back once, with true only if every permission was granted.
 */
package com.talbera.bizlibrary.utils.permission;

import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public final class PermissionRequester {

    private static final String TAG = "PermissionRequester";

    private PermissionRequester() {
    }

    public static void request(@NonNull FragmentActivity activity,
                               @NonNull String[] permissions,
                               @NonNull Callback callback) {
        // Reuses a fragment already added under TAG, so repeated requests on one activity share
        // one fragment.
        PermissionFragment fragment =
                (PermissionFragment) activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new PermissionFragment();
            activity.getSupportFragmentManager().beginTransaction()
                    .add(fragment, TAG)
                    .commitNowAllowingStateLoss();
        }
        fragment.requestNow(permissions, callback);
    }

    public interface Callback {
        void onResult(boolean granted);
    }

    public static class PermissionFragment extends Fragment {
        /**
         * Lets onRequestPermissionsResult ignore results for requests this fragment did not start.
         */
        private static final int REQUEST_CODE = 23057;

        private Callback pendingCallback;
        private String[] pendingPermissions;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Covers a request stored before the fragment was added: it is issued once the
            // fragment is created.
            if (pendingPermissions != null && pendingCallback != null) {
                requestPermissions(pendingPermissions, REQUEST_CODE);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            // Ignores other request codes, and results that arrive when no callback is pending.
            if (requestCode != REQUEST_CODE || pendingCallback == null) {
                return;
            }
            // Starts true only if results exist, so an empty result array reports false; any entry
            // that is not granted also gives false.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            // Clears the pending state before calling back, so a new request started from within
            // the callback is not wiped out.
            Callback callback = pendingCallback;
            pendingCallback = null;
            pendingPermissions = null;
            callback.onResult(granted);
        }

        void requestNow(String[] permissions, Callback callback) {
            // A second call before the result replaces the stored callback, so only the latest
            // caller is notified.
            this.pendingCallback = callback;
            this.pendingPermissions = permissions;
            if (isAdded()) {
                requestPermissions(permissions, REQUEST_CODE);
            }
        }
    }
}
