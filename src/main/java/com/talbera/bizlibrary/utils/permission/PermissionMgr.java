/*
 * Answers whether runtime permissions are held and, through instance methods, requests them and
 * reports the outcome. Every static check ends in checkPermission, which comes down to
 * Context.checkSelfPermission; some checks combine several permissions with OR and depend on the
 * SDK level. Each checkAndGet method builds a permission array and runs the matching static check.
 * If the check passes it reports success at once with an empty string; otherwise it hands the
 * array to PermissionRequester and turns the boolean result into permissionGranted or
 * permissionRefuse, carrying the first array entry. An instance holds only its callback and an
 * optional refusal dialog.
 */
package com.talbera.bizlibrary.utils.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.talbera.bizlibrary.dialog.CommonDialog;
import com.talbera.bizlibrary.utils.SystemPrintUtil;
import com.talbera.libutil.commonutil.Clog;

public class PermissionMgr {
    /**
     * Used by checkTiramisuWRPer so that a grant of user-selected visual media counts as media
     * read access alongside READ_MEDIA_IMAGES.
     */
    public static final String READ_MEDIA_VISUAL_USER_SELECTED = "android.permission.READ_MEDIA_VISUAL_USER_SELECTED";
    /**
     * May be null; every report is skipped when it is, so with no callback the request methods
     * still prompt but give no feedback.
     */
    private PermissionCallback permissionCallback;
    /**
     * Optional; it is shown on refusal only when both it and permissionCallback are set.
     */
    private CommonDialog refuseTipDialog;

    private PermissionMgr(PermissionCallback permissionCallback) {
        this.permissionCallback = permissionCallback;
    }

    /**
     * Builds a new manager on every call rather than sharing one, so each caller's callback and
     * dialog stay separate.
     */
    public static PermissionMgr getInstance(PermissionCallback permissionCallback) {
        return new PermissionMgr(permissionCallback);
    }

    /**
     * Receives the outcome of a checkAndGet request. permissionGranted gets an empty string when
     * the permission was already held, and the first requested name after a grant in the system
     * dialog. permissionRefuse gets the first requested name.
     */
    public interface PermissionCallback {
        void permissionGranted(String permission);

        void permissionRefuse(String permission);
    }

    /**
     * 检查通知权限
     */
    public static boolean checkAcNotifications(Context context) {
        // Below API 33 (TIRAMISU) notifications need no runtime grant here, so true is returned
        // without any check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return true;
        boolean isGranted = checkPermission(context, Manifest.permission.POST_NOTIFICATIONS);
        return isGranted;
    }

    /**
     * 检查活动识别权限
     */
    public static boolean checkActivityRecognition(Context context) {
        boolean isGranted = checkPermission(context, Manifest.permission.ACTIVITY_RECOGNITION);
        return isGranted;
    }

    /**
     * 检查照相机权限
     */
    public static boolean checkCamera(Context context) {
        boolean isGranted = checkPermission(context, Manifest.permission.CAMERA);
        return isGranted;
    }

    /**
     * 精确或粗略定位权限任一已授予即返回 true
     */
    public static boolean checkLocationPermission(Context context) {
        // Short-circuit OR: a fine-location grant skips the coarse check, and either one alone is
        // enough.
        boolean isGranted = checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
                checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        Clog.d("checkPermission", "checkLocationPermission:" + isGranted);
        return isGranted;
    }

    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context, String permission) {
        // isMarshmallow returns a constant true, so this branch is never taken and every check
        // goes to isGranted.
        if (!isMarshmallow()) {
            return true;
        } else {
            return isGranted(context, permission);
        }
    }

    private static boolean isMarshmallow() {
        return true;
    }

    /**
     * 检查权限是否使用Granted
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static boolean isGranted(Context context, String permission) {
        // A null context reports not granted instead of throwing.
        if (context == null)
            return false;
        // Only PERMISSION_GRANTED counts; a denied result or any other value gives false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 检查是否有读取手机状态权限
     */
    public static boolean checkReadPhoneStatePermission(Context context) {
        boolean isGranted = checkPermission(context, Manifest.permission.READ_PHONE_STATE);
        Clog.d("checkPermission", "checkReadPhoneStatePermission:" + isGranted);
        return isGranted;
    }

    /**
     * 检查录音权限
     */
    public static boolean checkRecordAudio(Context context) {
        boolean isGranted = checkPermission(context, Manifest.permission.RECORD_AUDIO);
        return isGranted;
    }

    /**
     * Media read check for API 33 and later, where an image grant or a user-selected visual media
     * grant each count. Below 33 it returns false, so there checkWRPermission depends only on the
     * legacy storage permissions.
     */
    public static boolean checkTiramisuWRPer(Context context) {
        if (Build.VERSION.SDK_INT < 33)
            return false;
        boolean isGranted = (checkPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ||
                checkPermission(context, PermissionMgr.READ_MEDIA_VISUAL_USER_SELECTED));
        return isGranted;
    }

    /**
     * 存储或媒体读取权限任一已授予即返回 true
     */
    public static boolean checkWRPermission(Context context) {
        // Any one of the three is enough. Example: on API 33 with only READ_MEDIA_IMAGES granted,
        // both storage checks fail, checkTiramisuWRPer returns true, and the result is true.
        boolean isGranted = (checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                checkTiramisuWRPer(context));
        Clog.d("PermissionMgr", "checkWRPermission:" + isGranted);
        return isGranted;
    }

    /**
     * 需同时具备存储读取权限和所有文件管理权限
     */
    public static boolean checkWRPermissionAndAllManageFilePermission(Context context) {
        boolean isGranted = (checkPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                checkTiramisuWRPer(context));
        Clog.d("PermissionMgr", "checkWRPermission:" + isGranted);
        // Both conditions must hold. Below API 30 this part is always true, so only the storage
        // check decides. From 30 on, all-files access is also required. Example: API 31 with
        // READ_EXTERNAL_STORAGE granted but no all-files access returns false.
        boolean androidRFilePermission = checkRExternalStorageManager();
        Clog.d("PermissionMgr", "androidRFilePermission:" + androidRFilePermission);
        if (!isGranted || !androidRFilePermission) {
            return false;
        }
        return true;
    }


    /**
     * 间接拿照相机权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetCameraPermission(FragmentActivity fragmentActivity) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS = new String[]{
                Manifest.permission.CAMERA
        };
        // Permission already held: report success with an empty name and skip the system dialog.
        if (PermissionMgr.checkCamera(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                // The lambda runs later, when PermissionRequester receives the system result. It
                // reads the permissionCallback and refuseTipDialog fields as they are at that
                // moment.
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            // The dialog is shown inside the callback null check, so with no
                            // callback a refusal shows nothing.
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * 间接拿活动识别权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetActivityRecognitionPermission(FragmentActivity fragmentActivity) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS = new String[]{
                Manifest.permission.ACTIVITY_RECOGNITION
        };
        // Same flow as the camera request. checkActivityRecognition has no SDK gate, so the
        // request path depends only on the grant state.
        if (PermissionMgr.checkActivityRecognition(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * 间接拿通知权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetNotificationsPermission(FragmentActivity fragmentActivity) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS = new String[]{
                Manifest.permission.POST_NOTIFICATIONS
        };
        // Below API 33 checkAcNotifications returns true, so the system request is only reached on
        // API 33 and later.
        if (PermissionMgr.checkAcNotifications(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * 间接拿录音权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetRecordAudioPermission(FragmentActivity fragmentActivity) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS = new String[]{
                Manifest.permission.RECORD_AUDIO
        };
        // Same flow as the camera request, for audio recording.
        if (PermissionMgr.checkRecordAudio(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * 间接拿存储权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetWRPermission(FragmentActivity fragmentActivity) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // The pre-check accepts either storage permission or, on API 33 and later, image media
        // access, so the request happens only when none of these is held.
        if (PermissionMgr.checkWRPermission(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            // Only the first entry is passed, so WRITE_EXTERNAL_STORAGE is
                            // reported as refused even when only the read permission was denied.
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * 间接拿媒体权限，低于 Android 13 时改为申请存储权限
     */
    @SuppressLint("CheckResult")
    public void checkAndGetMediaPermission(FragmentActivity fragmentActivity, PerMissionMedIAType perMissionMedIAType) {
        Clog.d("PermissionMgr", "checkAndGetWRPermission SDK_INT:" + Build.VERSION.SDK_INT);
        String[] PERMISSIONS;
        // Example: API 34 with VIDEO gives {READ_MEDIA_VIDEO}; API 32 gives the storage pair
        // whatever the type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (perMissionMedIAType == PerMissionMedIAType.ALL) {
                PERMISSIONS = new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO
                };
            } else {
                // A one-slot array whose entry stays null if the type matches none of IMAGES,
                // VIDEO or AUDIO; in that case the pre-check below falls back to
                // checkWRPermission.
                PERMISSIONS = new String[1];
                if (perMissionMedIAType == PerMissionMedIAType.IMAGES) {
                    PERMISSIONS[0] = Manifest.permission.READ_MEDIA_IMAGES;
                } else if (perMissionMedIAType == PerMissionMedIAType.VIDEO) {
                    PERMISSIONS[0] = Manifest.permission.READ_MEDIA_VIDEO;
                } else if (perMissionMedIAType == PerMissionMedIAType.AUDIO) {
                    PERMISSIONS[0] = Manifest.permission.READ_MEDIA_AUDIO;
                }
            }
        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }
        // On 33+ a video, audio or all-media type pre-checks every listed permission. Otherwise
        // the pre-check is checkWRPermission: any storage grant, or an image grant on 33+, skips
        // the request and reports an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && perMissionMedIAType != PerMissionMedIAType.IMAGES && PERMISSIONS[0] != null
                ? checkAllGranted(fragmentActivity, PERMISSIONS) : PermissionMgr.checkWRPermission(fragmentActivity)) {
            if (permissionCallback != null) {
                permissionCallback.permissionGranted("");
            }
        } else {
            try {
                String[] finalPERMISSIONS = PERMISSIONS;
                // For ALL the granted callback names READ_MEDIA_IMAGES, while PermissionRequester
                // reports success only when all three are granted.
                PermissionRequester.request(fragmentActivity, PERMISSIONS, granted -> {
                    if (!granted) {
                        if (permissionCallback != null) {
                            if (null != refuseTipDialog) {
                                refuseTipDialog.show(fragmentActivity.getSupportFragmentManager(), "refuseTipDialog");
                            }
                            permissionCallback.permissionRefuse(finalPERMISSIONS[0]);
                        }
                    } else {
                        if (permissionCallback != null) {
                            permissionCallback.permissionGranted(finalPERMISSIONS[0]);
                        }
                    }
                });
            } catch (Exception | Error e) {
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * Fluent setter that returns this so it can be chained after getInstance. Because the request
     * lambdas read the field when the result arrives, it applies to any refusal reported after it
     * is set.
     */
    public PermissionMgr setRefuseTipDialog(CommonDialog refuseTipDialog) {
        this.refuseTipDialog = refuseTipDialog;
        return this;
    }

    /**
     * Stops at the first permission that is not held; an empty array yields true.
     */
    private static boolean checkAllGranted(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (!checkPermission(context, permission))
                return false;
        }
        return true;
    }

    private static boolean checkRExternalStorageManager() {
        // Environment.isExternalStorageManager exists from API 30; earlier levels count as holding
        // all-files access.
        if (Build.VERSION.SDK_INT < 30) {
            return true;
        } else {
            return Environment.isExternalStorageManager();
        }
    }
}
