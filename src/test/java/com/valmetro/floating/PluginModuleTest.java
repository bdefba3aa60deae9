package com.valmetro.floating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PluginModuleTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final PluginModule module = new PluginModule();
    private final List<Object> invoked = new ArrayList<>();
    private final List<Object> keptAlive = new ArrayList<>();
    private final UniJSCallback callback = new UniJSCallback() {
        public void invoke(Object data) {
            invoked.add(data);
        }

        public void invokeAndKeepAlive(Object data) {
            keptAlive.add(data);
        }
    };

    {
        module.setUniSDKInstance(new UniSDKInstance(activity));
    }

    @After
    public void tearDown() {
        module.closeAlertWindow();
    }

    private void enableAccessibility(int enabled, String services) {
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, enabled);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, services);
    }

    private String thisService() {
        return activity.getPackageName() + "/" + FloatingAccessibilityService.class.getName();
    }

    private FloatingWindowService openWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        enableAccessibility(1, thisService());
        assertEquals(0, module.openAlertWindow().getIntValue("code"));
        return Robolectric.buildService(FloatingWindowService.class, shadowOf(activity).getNextStartedService()).create().get();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
    }

    private List<Integer> place(int window) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows().get(window).getLayoutParams();
        return List.of(params.x, params.y, params.width, params.height);
    }

    private void assertWentHome() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void testSyncAnswersAndCallsBack() {
        JSONObject result = module.testSync(new JSONObject(), callback);
        assertEquals(0, result.getIntValue("code"));
        assertEquals(List.of(result), invoked);
    }

    @Test
    public void runInBackgroundGoesHome() {
        module.runInBackground();
        assertWentHome();
    }

    @Test
    public void eventsReachThePageUntilOff() {
        module.on("x", callback);
        App.getInstance().emit("x", Map.of("n", 1));
        App.getInstance().emit("x", Map.of("n", 2));
        module.off("x");
        App.getInstance().emit("x", Map.of("n", 3));
        assertEquals("[{\"n\":1}, {\"n\":2}]", keptAlive.toString());
    }

    @Test
    public void accessibilityNeedsTheSwitchAndThisService() {
        enableAccessibility(1, "other/Service:" + thisService().toUpperCase());
        assertTrue(module.isAccessibility());
        enableAccessibility(1, "other/Service");
        assertFalse(module.isAccessibility());
        enableAccessibility(0, thisService());
        assertFalse(module.isAccessibility());
    }

    @Test
    public void settingsScreensAnswerOnceOnReturn() {
        module.openAccessibilitySetting(callback);
        module.openAlertWindowSetting(callback);
        ShadowActivity.IntentForResult overlay = shadowOf(activity).getNextStartedActivityForResult();
        ShadowActivity.IntentForResult accessibility = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, accessibility.intent.getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), overlay.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        module.onActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(invoked.isEmpty());
        module.onActivityResult(accessibility.requestCode, Activity.RESULT_CANCELED, null);
        module.onActivityResult(overlay.requestCode, Activity.RESULT_CANCELED, null);
        module.onActivityResult(overlay.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(JSON.parseObject("{code:0,result:false}"), JSON.parseObject("{code:0,result:true}")), invoked);
    }

    @Test
    public void openAlertWindowNeedsBothPermissionsBeforeGoingHome() {
        assertEquals(1001, module.openAlertWindow().getIntValue("code"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(1002, module.openAlertWindowAndRunInBackground().getIntValue("code"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(shadowOf(activity).getNextStartedService());

        enableAccessibility(1, thisService());
        assertEquals(0, module.openAlertWindowAndRunInBackground().getIntValue("code"));
        assertEquals(FloatingWindowService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertWentHome();
    }

    @Test
    public void titleAndContentReachTheWindowWithTheirColours() {
        openWindow();
        module.setAlertWindowTitle(JSON.parseObject("{contents:[{text:'Red',color:'#FF0000'},{text:'Half',color:'#8000FF00'},{text:'Plain'}]}"), callback);
        module.setAlertWindowContent(JSON.parseObject("{content:'hello',contents:[{text:''}]}"), callback);
        assertEquals("[{\"code\":0}, {\"code\":0}]", invoked.toString());

        Spanned title = (Spanned) ((TextView) windows().get(0).findViewById(R.id.title)).getText();
        List<Object> spans = new ArrayList<>(List.of(title.toString()));
        for (ForegroundColorSpan span : title.getSpans(0, title.length(), ForegroundColorSpan.class)) {
            spans.addAll(List.of(Integer.toHexString(span.getForegroundColor()), title.getSpanStart(span), title.getSpanEnd(span)));
        }
        assertEquals(List.of("RedHalfPlain", "ffff0000", 0, 3, "8000ff00", 3, 7), spans);
        assertEquals("hello", ((TextView) windows().get(0).findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void badContentsAnswerParameterAndOtherErrors() {
        openWindow();
        module.setAlertWindowContent(JSON.parseObject("{contents:[{text:'a'},{text:''}]}"), callback);
        module.setAlertWindowTitle(JSON.parseObject("{contents:[{text:'a',color:'#FF00'}]}"), callback);
        module.setAlertWindowTitle(JSON.parseObject("{contents:[{text:'a',color:'#GG0000'}]}"), callback);
        module.setAlertWindowContent(new JSONObject(), callback);
        assertEquals(JSON.parseObject("{code:1004,error:'参数contents[1].text不能为空'}"), invoked.get(0));
        assertEquals(JSON.parseObject("{code:1004,error:'参数contents[0].color格式错误'}"), invoked.get(1));
        assertEquals(1005, ((JSONObject) invoked.get(2)).getIntValue("code"));
        assertEquals(1004, ((JSONObject) invoked.get(3)).getIntValue("code"));
    }

    @Test
    public void moveResizeAndScanRectLandInTheWindows() {
        openWindow();
        module.moveAlertWindow(JSON.parseObject("{x:10,y:20}"), callback);
        module.resizeAlertWindow(JSON.parseObject("{width:300,height:200}"), callback);
        module.setScanWindowRect(JSON.parseObject("{x:5,y:6,width:70,height:80}"), callback);
        assertEquals(3, invoked.size());
        assertEquals(List.of(10, 20, 300, 200), place(0));
        assertEquals(List.of(5, 6, 70, 80), place(1));
    }

    @Test
    public void closeRemovesBothWindowsAndWindowCallsNeedAnOpenWindow() {
        FloatingWindowService service = openWindow();
        assertEquals(2, windows().size());
        assertEquals(0, module.closeAlertWindow().getIntValue("code"));
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1003, module.closeAlertWindow().getIntValue("code"));

        JSONObject params = JSON.parseObject("{x:1,y:1,width:1,height:1,title:'t',content:'c'}");
        module.setScanWindowRect(params, callback);
        module.setAlertWindowTitle(params, callback);
        module.setAlertWindowContent(params, callback);
        module.moveAlertWindow(params, callback);
        module.resizeAlertWindow(params, callback);
        assertEquals(5, invoked.size());
        for (Object answer : invoked) {
            assertEquals(1003, ((JSONObject) answer).getIntValue("code"));
        }
    }

    private static AccessibilityNodeInfo node(String text, int left, int top, int right, int bottom, AccessibilityNodeInfo... children) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText(text);
        node.setBoundsInScreen(new Rect(left, top, right, bottom));
        for (AccessibilityNodeInfo child : children) {
            shadowOf(node).addChild(child);
        }
        return node;
    }

    @Test
    public void scanSendsTheTextsUnderTheScanWindowWhenTheyChange() {
        openWindow();
        module.setScanWindowRect(JSON.parseObject("{x:0,y:100,width:500,height:100}"), callback);
        module.on("scan", callback);
        FloatingAccessibilityService scanner = Robolectric.setupService(FloatingAccessibilityService.class);
        AccessibilityNodeInfo edge = node("edge", 490, 190, 600, 250);
        shadowOf(scanner).setRootInActiveWindow(node(null, 0, 0, 1000, 1000,
                node("in", 10, 120, 300, 180, node("deep", 20, 130, 80, 150)), node("below", 10, 200, 300, 260), edge));
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        scanner.onAccessibilityEvent(event);
        scanner.onAccessibilityEvent(event);
        edge.setText("moved");
        scanner.onAccessibilityEvent(event);
        assertEquals("[{\"texts\":[\"in\",\"deep\",\"edge\"]}, {\"texts\":[\"in\",\"deep\",\"moved\"]}]", keptAlive.toString());
    }
}
