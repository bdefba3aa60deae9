import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannedString;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valmetro.floating.App;
import com.valmetro.floating.FloatingAccessibilityService;
import com.valmetro.floating.FloatingWindowService;
import com.valmetro.floating.PluginModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Does the uni-app runtime's part: runs the lines of the calls file (-Dcalls) against PluginModule. */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    private final Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    private final PluginModule module = new PluginModule();
    private FloatingAccessibilityService accessibility;
    private int requestCode;

    private final UniJSCallback printer = new UniJSCallback() {
        public void invoke(Object data) {
            System.out.println("callback: " + JSON.toJSONString(data));
        }

        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }
    };

    @Test
    public void run() throws Exception {
        module.setUniSDKInstance(new UniSDKInstance(activity));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split(" ", 2);
            String argument = words.length > 1 ? words[1] : null;
            if (line.equals("grant overlay")) {
                ShadowSettings.setCanDrawOverlays(true);
            } else if (line.equals("grant accessibility")) {
                Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
                Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                        activity.getPackageName() + "/" + FloatingAccessibilityService.class.getName());
                accessibility = Robolectric.setupService(FloatingAccessibilityService.class);
            } else if (line.equals("back")) {
                module.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
            } else if (words[0].equals("screen")) {
                screen(JSON.parseArray(argument));
            } else {
                call(words[0], argument);
            }
            startWhatThePluginStarted();
        }
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            System.out.print("window at " + params.x + "," + params.y + " size " + params.width + "x" + params.height);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                CharSequence text = ((TextView) ((ViewGroup) view).getChildAt(i)).getText();
                System.out.print(" " + Html.toHtml(new SpannedString(text), 0).trim());
            }
            System.out.println();
        }
    }

    private void call(String name, String argument) throws Exception {
        for (Method method : PluginModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] arguments = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    arguments[i] = types[i] == UniJSCallback.class ? printer
                            : types[i] == JSONObject.class ? JSON.parseObject(argument) : argument;
                }
                Object result = method.invoke(module, arguments);
                if (result != null) {
                    System.out.println("return: " + JSON.toJSONString(result));
                }
            }
        }
    }

    private void screen(JSONArray items) {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        for (int i = 0; i < items.size(); i++) {
            int[] bounds = items.getJSONObject(i).getObject("bounds", int[].class);
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            node.setText(items.getJSONObject(i).getString("text"));
            node.setBoundsInScreen(new Rect(bounds[0], bounds[1], bounds[2], bounds[3]));
            shadowOf(root).addChild(node);
        }
        shadowOf(accessibility).setRootInActiveWindow(root);
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED));
    }

    private void startWhatThePluginStarted() {
        if (shadowOf(activity).peekNextStartedActivityForResult() != null) {
            requestCode = shadowOf(activity).getNextStartedActivityForResult().requestCode;
        }
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + intent.getAction());
        }
        Intent service = shadowOf(activity).getNextStartedService();
        if (service != null && App.getInstance().getFloatingWindowService() == null) {
            Robolectric.buildService(FloatingWindowService.class, service).create().startCommand(0, 1);
        }
    }
}
