package com.valmetro.floating;

import android.accessibilityservice.AccessibilityService;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FloatingAccessibilityService extends AccessibilityService {

    private List<String> lastTexts;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        FloatingWindowService window = App.getInstance().getFloatingWindowService();
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (window == null || window.getScanRect().isEmpty() || root == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, window.getScanRect(), texts);
        if (texts.equals(lastTexts)) {
            return;
        }
        lastTexts = texts;
        Map<String, Object> data = new HashMap<>();
        data.put("texts", texts);
        App.getInstance().emit("scan", data);
    }

    private void collectTexts(AccessibilityNodeInfo node, Rect scanRect, List<String> texts) {
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (node.getText() != null && Rect.intersects(bounds, scanRect)) {
            texts.add(node.getText().toString());
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                collectTexts(child, scanRect, texts);
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
