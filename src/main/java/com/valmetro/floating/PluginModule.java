package com.valmetro.floating;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class PluginModule extends UniModule {


    static int ERROR_CODE_SUCCESS = 0;


    // 悬浮窗未开启权限
    static int ERROR_CODE_NO_ALERT_WINDOW_PERMISSION = 1001;
    // 无障碍权限未开启
    static int ERROR_CODE_NO_ACCESSIBILITY_PERMISSION = 1002;
    // 悬浮窗未启动
    static int ERROR_CODE_ALERT_WINDOW_NOT_START = 1003;
    // 参数异常
    static int ERROR_CODE_PARAM_INVALID = 1004;
    // 其它异常
    static int ERROR_CODE_ERROR = 1005;

    /**
     * Request codes for startActivityForResult. They must differ from each other and from any code
     * handed on to super.onActivityResult.
     */
    static int REQUEST_CODE_OPEN_ACCESSIBILITY_SETTING = 8001;
    static int REQUEST_CODE_OPEN_ALERT_WINDOW_SETTING = 8002;

    String TAG = "ValmeTroFloating";

    private UniJSCallback openAccessibilitySettingCallback;
    private UniJSCallback openAlertWindowSettingCallback;

    /**
     * The result is both returned and passed to the callback when one is given.
     */
    @UniJSMethod(uiThread = false)
    public JSONObject testSync(JSONObject params, UniJSCallback callback) {
        JSONObject result = new JSONObject();
        result.put("code", ERROR_CODE_SUCCESS);
        if (callback != null) {
            callback.invoke(result);
        }
        return result;
    }

    @UniJSMethod(uiThread = false)
    public void on(String name,UniJSCallback callback) {

        // The callback is kept alive so it can fire for every event of this name until off(name)
        // is called. The event data must be a Map for the JSONObject constructor.
        App.getInstance().on(name, (data) -> {
            Log.i(TAG,"App触发事件：" + name);
            callback.invokeAndKeepAlive(new JSONObject(data));
        });

    }

    @UniJSMethod(uiThread = false)
    public void off(String name) {
        App.getInstance().off(name);
    }

    /**
     * Each stored callback fires once and is cleared. resultCode is not consulted; the permission
     * is read again on return, so the result reflects the setting as the user left it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.w("ValmetroPlugin", "onActivityResult：" + requestCode);

        if (requestCode == REQUEST_CODE_OPEN_ACCESSIBILITY_SETTING && openAccessibilitySettingCallback != null) {
            JSONObject result = new JSONObject();
            result.put("code", ERROR_CODE_SUCCESS);
            result.put("result", isAccessibility());
            openAccessibilitySettingCallback.invoke(result);

            openAccessibilitySettingCallback = null;
        }
        else if (requestCode == REQUEST_CODE_OPEN_ALERT_WINDOW_SETTING && openAlertWindowSettingCallback != null) {
            JSONObject result = new JSONObject();
            result.put("code", ERROR_CODE_SUCCESS);
            result.put("result", isAccessAlertWindow());
            openAlertWindowSettingCallback.invoke(result);

            openAlertWindowSettingCallback = null;
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @UniJSMethod(uiThread = false)
    public Boolean isAccessibility() {

        Context context = mUniSDKInstance.getContext().getApplicationContext();

        String service = context.getPackageName() + "/" + FloatingAccessibilityService.class.getCanonicalName();

        // If ACCESSIBILITY_ENABLED is missing, accessibilityEnabled stays 0 and the result is false.
        int accessibilityEnabled = 0;
        try {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);

        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of "package/class" entries;
        // this service must match one entry, ignoring case.
        TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        if (accessibilityEnabled == 1) {
            String settingValue = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);

            if (settingValue != null) {
                splitter.setString(settingValue);
                while (splitter.hasNext()) {
                    String accessibilityService = splitter.next();
                    if (accessibilityService.equalsIgnoreCase(service)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    @UniJSMethod(uiThread = false)
    public JSONObject openAccessibilitySetting(UniJSCallback jsCallback) {


        // A null callback keeps any earlier pending one. A second call replaces the first
        // callback, which then never fires.
        if (jsCallback != null) {
            openAccessibilitySettingCallback = jsCallback;
        }

        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);

        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_ACCESSIBILITY_SETTING);

        JSONObject result = new JSONObject();
        result.put("code", ERROR_CODE_SUCCESS);
        return result;
    }

    @UniJSMethod(uiThread = false)
    public Boolean isAccessAlertWindow() {
        return Settings.canDrawOverlays(mUniSDKInstance.getContext());
    }

    @UniJSMethod(uiThread = false)
    public JSONObject openAlertWindowSetting(UniJSCallback jsCallback) {


        if (jsCallback != null) {
            openAlertWindowSettingCallback = jsCallback;
        }
        Context context = mUniSDKInstance.getContext();
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
        ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CODE_OPEN_ALERT_WINDOW_SETTING);

        JSONObject result = new JSONObject();
        result.put("code", ERROR_CODE_SUCCESS);
        return result;
    }


    @UniJSMethod(uiThread = false)
    public JSONObject openAlertWindow() {

        JSONObject result = new JSONObject();

        // The overlay permission is checked first, so 1001 is returned whenever both permissions
        // are missing.
        if (!isAccessAlertWindow()) {
            result.put("code", ERROR_CODE_NO_ALERT_WINDOW_PERMISSION);
            result.put("error", "请先开启悬浮窗权限");
            return result;
        }

        if (!isAccessibility()) {
            result.put("code", ERROR_CODE_NO_ACCESSIBILITY_PERMISSION);
            result.put("error", "请先开启无障碍权限");
            return result;
        }

        Context context = mUniSDKInstance.getContext();
        Intent service = new Intent(context,FloatingWindowService.class);
        // The window is only started here. Callers that need the service reference get null from
        // App until the service has registered itself.
        context.startService(service);

        result.put("code", ERROR_CODE_SUCCESS);
        return result;
    }


    @UniJSMethod(uiThread = false)
    public JSONObject closeAlertWindow() {

        JSONObject result = new JSONObject();

        // A null service means the window was never started or is already gone.
        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service != null) {
            service.close();
            result.put("code", ERROR_CODE_SUCCESS);
            return result;
        }

        result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
        result.put("error", "悬浮窗未启动");
        return result;
    }

    @UniJSMethod(uiThread = false)
    public JSONObject runInBackground() {

        Context context = mUniSDKInstance.getContext();

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed to start an activity from a context that may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        JSONObject result = new JSONObject();
        result.put("code", ERROR_CODE_SUCCESS);
        return result;
    }
    @UniJSMethod(uiThread = false)
    public JSONObject openAlertWindowAndRunInBackground() {
        // The app goes to the home screen only after the window has started; otherwise the error
        // is returned unchanged.
        JSONObject result = this.openAlertWindow();
        if (result.getIntValue("code") != ERROR_CODE_SUCCESS) {
            return result;
        }

        return runInBackground();
    }

    @UniJSMethod(uiThread = true)
    public void setScanWindowRect(JSONObject params, UniJSCallback callback) {

        JSONObject result = new JSONObject();

        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service == null) {
            result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
            result.put("error", "悬浮窗未启动");
            callback.invoke(result);
            return;
        }
        // getIntValue gives 0 for a missing key, so absent coordinates or sizes are passed on as
        // 0, not rejected.
        int x = params.getIntValue("x");
        int y = params.getIntValue("y");
        int width = params.getIntValue("width");
        int height = params.getIntValue("height");
        service.setScanWindowRect(x, y, width, height);

        result.put("code", ERROR_CODE_SUCCESS);
        callback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void setAlertWindowTitle(JSONObject params, UniJSCallback callback) {

        JSONObject result = new JSONObject();

        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service == null) {
            result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
            result.put("error", "悬浮窗未启动");
            callback.invoke(result);
            return;
        }

        // Plain "title" wins over "contents" when both are given.
        String title = params.getString("title");
        if (title != null) {
            service.setTitle(title);
            result.put("code", ERROR_CODE_SUCCESS);
            callback.invoke(result);
            return;
        }

        try {

            SpannableStringBuilder spannableBuilder = parseSpannableStringBuilder(params,"contents");
            if (spannableBuilder != null) {
                service.setTitle(spannableBuilder);
                result.put("code", ERROR_CODE_SUCCESS);
                callback.invoke(result);
            }
            else {
                result.put("code", ERROR_CODE_PARAM_INVALID);
                result.put("error", "参数contents必须是一个对象数组");
                callback.invoke(result);
            }

        }
        catch (AppException e) {
            result.put("code", ERROR_CODE_PARAM_INVALID);
            result.put("error", e.getMessage());
            callback.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", ERROR_CODE_ERROR);
            result.put("error", e.getMessage());
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setAlertWindowContent(JSONObject params, UniJSCallback callback) {
        JSONObject result = new JSONObject();

        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service == null) {
            result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
            result.put("error", "悬浮窗未启动");
            callback.invoke(result);
            return;
        }

        // Plain "content" wins over "contents" when both are given.
        String content = params.getString("content");
        if (content != null) {
            service.setContent(content);
            result.put("code", ERROR_CODE_SUCCESS);
            callback.invoke(result);
            return;
        }

        try {

            SpannableStringBuilder spannableBuilder = parseSpannableStringBuilder(params,"contents");
            if (spannableBuilder != null) {
                service.setContent(spannableBuilder);
                result.put("code", ERROR_CODE_SUCCESS);
                callback.invoke(result);
            }
            else {
                result.put("code", ERROR_CODE_PARAM_INVALID);
                result.put("error", "参数contents必须是一个对象数组");
                callback.invoke(result);
            }

        }
        catch (AppException e) {
            result.put("code", ERROR_CODE_PARAM_INVALID);
            result.put("error", e.getMessage());
            callback.invoke(result);
        } catch (Exception e) {
            e.printStackTrace();
            result.put("code", ERROR_CODE_ERROR);
            result.put("error", e.getMessage());
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void moveAlertWindow(JSONObject params, UniJSCallback callback) {
        JSONObject result = new JSONObject();

        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service == null) {
            result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
            result.put("error", "悬浮窗未启动");
            callback.invoke(result);
            return;
        }

        int x = params.getIntValue("x");
        int y = params.getIntValue("y");
        service.moveTo(x, y);

        result.put("code", ERROR_CODE_SUCCESS);
        callback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void resizeAlertWindow(JSONObject params, UniJSCallback callback) {
        JSONObject result = new JSONObject();

        FloatingWindowService service = App.getInstance().getFloatingWindowService();
        if (service == null) {
            result.put("code", ERROR_CODE_ALERT_WINDOW_NOT_START);
            result.put("error", "悬浮窗未启动");
            callback.invoke(result);
            return;
        }

        int width = params.getIntValue("width");
        int height = params.getIntValue("height");
        service.setRect(width, height);

        result.put("code", ERROR_CODE_SUCCESS);
        callback.invoke(result);
    }


    /**
     * Builds one styled string from params[argName], an array of {text, color?} objects. Returns
     * null only when the key is absent; an empty array gives an empty builder, which callers treat
     * as success.
     */
    private SpannableStringBuilder parseSpannableStringBuilder(JSONObject params, String argName) throws Exception {
        SpannableStringBuilder spannableBuilder = new SpannableStringBuilder();

        JSONArray contents = params.getJSONArray(argName);
        if (contents == null) {
            return null;
        }

        for(int i = 0;i<contents.size();i++) {

            JSONObject content = contents.getJSONObject(i);

            String text = content.getString("text");
            // Empty text is rejected, because it would leave a zero-length span to colour.
            if (text == null || text.length()<1) {
                throw new AppException("参数" + argName + "[" + i + "].text不能为空");
            }
            spannableBuilder.append(text);

            String color = content.getString("color");
            if (color == null) {
                Log.i(TAG,"render text:" + text);
                continue;
            }
            if (!color.startsWith("#") || (color.length() != 7 && color.length() != 9)) {
                throw new AppException("参数" + argName + "[" + i + "].color格式错误");
            }
            color = color.replace("#","");
            if (color.length() == 6) {
                // 补一个alpha通道
                color = "FF" + color;
            }
            // Long.parseLong avoids the overflow Integer.parseInt hits above 7FFFFFFF; the cast
            // keeps the low 32 bits as an ARGB int, e.g. "FFFF0000" gives 4294901760, which
            // becomes -65536, opaque red. Non-hex digits throw NumberFormatException, which
            // callers report as 1005, not 1004.
            int i_color = (int) Long.parseLong(color, 16);
            Log.i(TAG,"render text:" + text + ",color:" + color + ",int:" + i_color);

            // The span covers only the text just appended, from the old length to the new one.
            spannableBuilder.setSpan(new ForegroundColorSpan(i_color),
                    spannableBuilder.length() - text.length(), spannableBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return spannableBuilder;
    }

}
