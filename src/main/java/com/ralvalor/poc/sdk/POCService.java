package com.ralvalor.poc.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ralvalor.poc.sdk.record.fdfs.BaseCoreService;
import com.ralvalor.poc.sdk.record.fdfs.FdfsService;

/**
 * The SDK's own service: hosts FdfsService as its core and hands out its binder (IFdfsService).
 */
public class POCService extends Service {
    private BaseCoreService coreService;

    @Override
    public void onCreate() {
        super.onCreate();
        coreService = new FdfsService();
        coreService.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return coreService.getBinder();
    }

    @Override
    public void onDestroy() {
        coreService.onDestroy();
        super.onDestroy();
    }
}
