/*
 * Gives subclasses an edge-to-edge window and a toolbar whenever a layout is set. On API 28 and
 * later, before the layout is set, a WindowController picked by SDK level is told not to use light
 * status or navigation bars, and the window attributes pass through w_2.e with a value that
 * changes at API 30. After the layout is set, the content view gets an insets listener. On every
 * API level a toolbar from UrlUtils.createToolbar is then added to the layout and made the support
 * action bar.
 */
package com.gallalio.android.Other;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.m_2;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.w_2;
import com.serenegiant.common.R;

import decorview.DecorViewHandle;

import java.util.WeakHashMap;

import provider.SummaryProvider;
import utils.UrlUtils;
import viewsupport.ViewInsetsSupport;
import viewsupport.ViewSupport;
import viewsupport.WindowControllerApi23;
import viewsupport.WindowControllerApi26;
import viewsupport.WindowControllerApi30;
import viewsupport.WindowControllerLegacy;
import windowcontrol.WindowController;

public abstract class AppEdgeToEdgeActivity extends AppCompatActivity {
    @Override
    public final void setContentView(int layoutResID) {
        if (Build.VERSION.SDK_INT >= 28) {
            m_2.a(this);
            Window window = getWindow();
            View decorView = getWindow().getDecorView();
            DecorViewHandle decorViewHandle = new DecorViewHandle(decorView);
            int sdkInt = Build.VERSION.SDK_INT;
            WindowController windowController = sdkInt >= 30 ? new WindowControllerApi30(window, decorViewHandle) : sdkInt >= 26 ? new WindowControllerApi26(window, decorViewHandle) : sdkInt >= 23 ? new WindowControllerApi23(window, decorViewHandle) : new WindowControllerLegacy(window, decorViewHandle);
            windowController.setLightStatusBars(false);
            windowController.setLightNavigationBars(false);
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            if (Build.VERSION.SDK_INT >= 30) {
                w_2.e(attributes, 3);
            } else {
                w_2.e(attributes, 1);
            }
            getWindow().setAttributes(attributes);
        }
        super.setContentView(layoutResID);
        if (Build.VERSION.SDK_INT >= 28) {
            // This lookup happens only after super.setContentView, because the content view exists
            // only once the layout has been set.
            View contentView = findViewById(R.id.content);
            SummaryProvider summaryProvider = new SummaryProvider(19);
            WeakHashMap weakHashMap = ViewSupport.viewMap;
            ViewInsetsSupport.setInsetsListener(contentView, summaryProvider);
        }
        Toolbar toolbar = UrlUtils.createToolbar(this);
        ((LinearLayout) findViewById(com.gallalio.android.WebCam.R.id.tb_toolbar)).addView(toolbar);
        setSupportActionBar(toolbar);
    }
}
