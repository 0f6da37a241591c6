/*
 * Startup for each process of the app: onCreate first records the current process name in
 * AppStatusUtils, and the later steps read that shared value. A process whose name differs from
 * the package name gets a WebView data directory suffix, then MMKV is initialized. A process named
 * otherwise than SaasBuildConfig.APPLICATION_ID runs only AppInitor.initAppSynchronously; the main
 * process runs AppInitor.onAppStartup, logs its start cost and then initializes ApiAppHelper.
 */
package com.talbera.app;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.talbera.app.helper.AppInitor;
import com.talbera.app.helper.SaasBuildConfig;
import com.talbera.basic.data.network.ApiAppHelper;
import com.talbera.basic.helper.AppStatusUtils;
import com.talbera.bizlibrary.utils.SystemPrintUtil;
import com.talbera.libutil.commonutil.Clog;
import com.talbera.libutil.commonutil.MMKVUtil;

public class CloudPhone extends Application {
    private static CloudPhone instance;

    /**
     * From Android P on, processes cannot share one WebView data directory, so a non-main process
     * adds its own name as suffix; this must happen before that process first uses a WebView.
     */
    private void initWebViewDataDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (!getPackageName().equals(AppStatusUtils.myProcessName)) {
                    //如果我们应用中存在两个进程使用到WebView，我们在每个进程中使用使用进程名作为后缀来区分webview的数据目录
                    WebView.setDataDirectorySuffix(AppStatusUtils.myProcessName);
                }
            } catch (Exception e) {
                // Failures, such as a WebView already created in this process, are only printed
                // and startup goes on.
                SystemPrintUtil.out(e.getMessage());
            }
        }
    }

    /**
     * Catches both Exception and Error and then returns false, so a failure here sends the process
     * down the full main-process path.
     */
    private boolean isRemoteProcess() {
        boolean isRemote;
        try {
            isRemote = !SaasBuildConfig.APPLICATION_ID.equals(AppStatusUtils.myProcessName);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Error error) {
            error.printStackTrace();
            return false;
        }
        return isRemote;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //获取进程名
        AppStatusUtils.setMyProcessName(this);
        Clog.d("initFresco", "AppStatusUtils.setMyProcessName(this);");
        // Wall-clock start for the AppStartCost log, covering everything up to just before
        // ApiAppHelper.init.
        long elapsedRealtime = System.currentTimeMillis();
        instance = this;
        initWebViewDataDirectory();
        MMKVUtil.getInstance(this);
        // Depends on setMyProcessName having run; returning here skips onAppStartup and
        // ApiAppHelper for secondary processes.
        if (isRemoteProcess()) {
            Clog.d("initFresco", "AppInitor onCreate isRemote");
            AppInitor.initAppSynchronously(this);
            return;
        }
        Clog.d("initFresco", "集中处理Application初始化");
        AppInitor.onAppStartup(this);
        Clog.d("CloudPhone", "当前进程: " + AppStatusUtils.myProcessName);
        Clog.d("AppStartCost", "CloudPhone onCreate: " + (System.currentTimeMillis() - elapsedRealtime) + "ms");
        ApiAppHelper.INSTANCE.init(this, false);
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
