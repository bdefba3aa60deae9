package com.valmetro.floating;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

public class FloatingWindowService extends Service {

    private WindowManager windowManager;
    private View floatingView;
    private TextView titleView;
    private TextView contentView;
    private WindowManager.LayoutParams floatingParams;
    private View scanView;
    private WindowManager.LayoutParams scanParams;
    private final Rect scanRect = new Rect();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_window, null);
        titleView = floatingView.findViewById(R.id.title);
        contentView = floatingView.findViewById(R.id.content);
        floatingParams = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, 0);
        windowManager.addView(floatingView, floatingParams);

        scanView = new View(this);
        scanView.setBackgroundColor(0x4000C853);
        scanParams = overlayParams(0, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        windowManager.addView(scanView, scanParams);

        App.getInstance().setFloatingWindowService(this);
    }

    private static WindowManager.LayoutParams overlayParams(int size, int flags) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | flags, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }

    public void close() {
        windowManager.removeView(floatingView);
        windowManager.removeView(scanView);
        App.getInstance().setFloatingWindowService(null);
        stopSelf();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setContent(CharSequence content) {
        contentView.setText(content);
    }

    public void moveTo(int x, int y) {
        floatingParams.x = x;
        floatingParams.y = y;
        windowManager.updateViewLayout(floatingView, floatingParams);
    }

    public void setRect(int width, int height) {
        floatingParams.width = width;
        floatingParams.height = height;
        windowManager.updateViewLayout(floatingView, floatingParams);
    }

    public void setScanWindowRect(int x, int y, int width, int height) {
        scanParams.x = x;
        scanParams.y = y;
        scanParams.width = width;
        scanParams.height = height;
        windowManager.updateViewLayout(scanView, scanParams);
        scanRect.set(x, y, x + width, y + height);
    }

    public Rect getScanRect() {
        return scanRect;
    }
}
