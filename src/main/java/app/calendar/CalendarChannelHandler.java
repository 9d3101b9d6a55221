/*
 * Routes calendar method calls from Flutter and also unpacks key-event replies. onMethodCall
 * answers simple queries at once, starts the permission request through the activity, and passes
 * calendar reads to activity.executor as ReadEventsTask or CalendarTask, which send the reply
 * later. The activity's pendingResult is shared state that allows only one permission request to
 * be waiting at a time. reply reaches its final callback through two levels of target.
 */
package app.calendar;

import android.Manifest;
import android.os.Build;
import android.util.Log;

import cn.yuejuzhineng.yueju_calendar.MainActivity;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日历通道的方法调用处理器；同一个类也用作按键事件的回复处理。
 *
 * 处理方法调用时 target 是 MainActivity；处理按键回复时 target 是另一个
 * CalendarChannelHandler，它的 target 才是最终的回调。
 */
public final class CalendarChannelHandler implements MethodCallHandler, BasicMessageChannel.Reply<Object> {
    /**
     * For method calls this is the MainActivity; for key replies it is another handler whose own
     * target is the EventResponseHandler callback.
     */
    public final Object target;

    public CalendarChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void reply(Object reply) {
        // The cast chain runs from this handler to the inner handler to that handler's target, so
        // the handler must be built with another CalendarChannelHandler as target.
        CalendarChannelHandler inner = (CalendarChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or one whose handled key cannot be read as a boolean, leaves handled false
        // before the callback is told.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) inner.target).onFrameworkResponse(handled);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        MainActivity activity = (MainActivity) this.target;
        String method = call.method;
        // Checked first because a switch on a null String throws NullPointerException.
        if (method == null) {
            result.notImplemented();
            return;
        }
        switch (method) {
            case "info":
                {
                    // The permission state is read fresh on every info call, so it reflects a
                    // grant made since the last call.
                    Pair<String, Boolean> granted = new Pair<>("readCalendarGranted", CalendarExporter.hasReadCalendar(activity));
                    boolean shouldShowRationale = false;
                    try {
                        // Any exception from the rationale query is swallowed and the key is still
                        // sent, as false.
                        shouldShowRationale =
                                activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR);
                    } catch (Exception e) {
                        // 取不到时按 false 处理
                    }
                    Pair<?, ?>[] entries = new Pair<?, ?>[]{
                            new Pair<>("platform", "android"),
                            new Pair<>("sdkInt", Build.VERSION.SDK_INT),
                            new Pair<>("release", Build.VERSION.RELEASE),
                            new Pair<>("brand", Build.BRAND),
                            new Pair<>("manufacturer", Build.MANUFACTURER),
                            new Pair<>("model", Build.MODEL),
                            new Pair<>("device", Build.DEVICE),
                            new Pair<>("product", Build.PRODUCT),
                            granted,
                            new Pair<>("shouldShowRationale", shouldShowRationale)
                    };
                    // mapCapacity sizes the table for all ten entries so filling it does not
                    // resize; the keys are distinct, so each pair keeps its value.
                    HashMap<Object, Object> map = new HashMap<>(MapsKt.mapCapacity(entries.length));
                    for (int i = 0; i < entries.length; i++) {
                        Pair<?, ?> entry = entries[i];
                        map.put(entry.getFirst(), entry.getSecond());
                    }
                    result.success(map);
                }
                break;
            case "storageDir":
                result.success(activity.getFilesDir().getAbsolutePath());
                break;
            case "requestReadCalendar":
                // When permission is already granted, the call answers true at once and shows no
                // dialog. Otherwise a non-null pendingResult means an earlier request is still
                // waiting, so this call gets IN_FLIGHT rather than replacing that caller's Result.
                if (CalendarExporter.hasReadCalendar(activity)) {
                    result.success(Boolean.TRUE);
                } else if (activity.pendingResult != null) {
                    result.error("IN_FLIGHT", "授权框已经弹出来了，等用户点完", null);
                } else {
                    // The Result is parked on the activity, and no reply is sent here, so whatever
                    // handles the permission outcome must answer it.
                    activity.pendingResult = result;
                    // 39425 为读取日历权限的请求码
                    activity.requestPermissions(new String[]{Manifest.permission.READ_CALENDAR}, 39425);
                }
                break;
            case "readEvents":
                {
                    if (!CalendarExporter.hasReadCalendar(activity)) {
                        result.error("NO_PERMISSION", "还没拿到读取日历的授权", null);
                        break;
                    }
                    // Arguments are read as Number so that both Integer and Long decodings become
                    // a long; a missing argument stays null, and ReadEventsTask then uses its
                    // default.
                    Number fromNumber = call.argument("fromMs");
                    Long fromMs = fromNumber != null ? Long.valueOf(fromNumber.longValue()) : null;
                    Number toNumber = call.argument("toMs");
                    Long toMs = toNumber != null ? Long.valueOf(toNumber.longValue()) : null;
                    // The query runs off the calling thread, and the reply comes later from the
                    // task, not from this method.
                    activity.executor.execute(new ReadEventsTask(fromMs, activity, toMs, result));
                }
                break;
            case "earliestStart":
                if (!CalendarExporter.hasReadCalendar(activity)) {
                    result.error("NO_PERMISSION", "还没拿到读取日历的授权", null);
                    break;
                }
                // The two-argument constructor sets kind 0, the background earliest-start read.
                activity.executor.execute(new CalendarTask(activity, result));
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
