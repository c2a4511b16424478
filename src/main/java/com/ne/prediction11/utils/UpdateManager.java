package com.ne.prediction11.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.ne.prediction11.storage.LocalStorage;
import com.ne.prediction11.ui.framework.view.CallBack;

/**
 * Google Play in-app updates. Request code 1 asks for an immediate (blocking) update, any other
 * code for a flexible one; the result comes back to the activity's onActivityResult with that
 * code.
 */
public class UpdateManager {

    private static final String TAG = "UpdateManager";
    private static final int IMMEDIATE_REQUEST_CODE = 1;

    private final Activity activity;
    private final AppUpdateManager appUpdateManager;
    private InstallStateUpdatedListener installStateUpdatedListener;

    public UpdateManager(Context appContext, Activity activity) {
        this.activity = activity;
        this.appUpdateManager = AppUpdateManagerFactory.create(appContext);
    }

    /**
     * Starts the update flow when Play has an update of the wanted type. onDone runs otherwise
     * (also when Play can't be reached), and after starting a flexible update, which doesn't
     * block the app; after an immediate one the activity continues in onActivityResult.
     */
    public void checkForUpdates(int requestCode, CallBack onDone) {
        int updateType = updateType(requestCode);
        // A flexible update declined today (HomeActivity stores the day) is not asked for again that day.
        if (updateType == AppUpdateType.FLEXIBLE
                && DateTimeUtils.getTodayDate().equals(LocalStorage.get(activity, "FlexibleUpdate", ""))) {
            onDone.action();
            return;
        }
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(updateType)) {
                if (updateType == AppUpdateType.FLEXIBLE) {
                    registerFlexibleListener();
                }
                boolean started = startUpdate(appUpdateInfo, updateType, requestCode);
                if (!started || updateType == AppUpdateType.FLEXIBLE) {
                    onDone.action();
                }
            } else {
                onDone.action();
            }
        }).addOnFailureListener(e -> {
            Log.i(TAG, "Update check failed " + e);
            onDone.action();
        });
    }

    /**
     * Brings back an immediate update that was started and left, e.g. when the app returns to
     * the foreground.
     */
    public void checkAndResumeUpdate(int requestCode) {
        if (updateType(requestCode) != AppUpdateType.IMMEDIATE) {
            return;
        }
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                startUpdate(appUpdateInfo, AppUpdateType.IMMEDIATE, requestCode);
            }
        }).addOnFailureListener(e -> Log.i(TAG, "Update resume check failed " + e));
    }

    /**
     * Stops listening to a flexible download.
     */
    public void clearResources() {
        if (installStateUpdatedListener != null) {
            appUpdateManager.unregisterListener(installStateUpdatedListener);
            installStateUpdatedListener = null;
        }
    }

    private int updateType(int requestCode) {
        return requestCode == IMMEDIATE_REQUEST_CODE ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
    }

    private boolean startUpdate(AppUpdateInfo appUpdateInfo, int updateType, int requestCode) {
        try {
            return appUpdateManager.startUpdateFlowForResult(appUpdateInfo, updateType, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            Log.e(TAG, "Can't start the update flow " + e);
            return false;
        }
    }

    /**
     * A downloaded flexible update is installed right away (the app restarts).
     */
    private void registerFlexibleListener() {
        if (installStateUpdatedListener == null) {
            installStateUpdatedListener = installState -> {
                if (installState.installStatus() == InstallStatus.DOWNLOADED) {
                    appUpdateManager.completeUpdate();
                }
            };
            appUpdateManager.registerListener(installStateUpdatedListener);
        }
    }
}
