/*
 * Starts the app: when the activity is created it registers a CalendarChannelHandler, given this
 * activity, under the app.calendar channel. When the system permission dialog returns, it
 * completes the one open READ_CALENDAR request with whether the permission was granted.
 */
package cn.yuejuzhineng.yueju_calendar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.calendar.CalendarChannelHandler;

import host.MethodChannels;

import io.flutter.plugin.common.MethodChannel.Result;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用入口：创建时把日历通道的处理器登记到引擎上，并在授权框返回时交回结果。
 */
public class MainActivity extends Activity {
    /** Runs the calendar reads off the main thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** The tasks post their answers to the main thread through this handler. */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** The open READ_CALENDAR request, answered when the dialog returns. */
    public Result pendingResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs for every new activity instance, and the registry keeps one handler per
        // channel name, so the newest activity's handler is the one that receives calls.
        MethodChannels.register("app.calendar", new CalendarChannelHandler(this));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 39425 为读取日历权限的请求码
        if (requestCode != 39425 || pendingResult == null) {
            return;
        }
        // The field is cleared before answering, so the request is answered once and a later
        // request can open a new one.
        Result result = pendingResult;
        pendingResult = null;
        // Android delivers an empty grantResults when the request is interrupted; that counts as a
        // refusal and gives false rather than an index error.
        result.success(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
    }
}
