package com.mivorio.dev794332.app955967;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

/**
 * Base of the audio screens. It sets the screen's layout, makes the layout's toolbar the action
 * bar with the screen's title, hands the toolbar colours to the screen once the screen has made
 * its views, and offers Up navigation to a parent screen that this app declares.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Null unless the toolbar is enabled and the layout holds R.id.toolbar. onPostCreate skips the
     * colour step on null.
     */
    private Toolbar toolbar;

    /** The screen's title for analytics (analytics services are not rebuilt here). */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** True when Up navigation leads somewhere; the screens ask their {@link ActivityHelper}. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that may be this screen's parent, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; {@link #onCreate} calls it before the screen looks up its views. */
    protected abstract void setContentView();

    /** True for a screen that shows one item's details; the audio screens are lists. */
    protected abstract boolean isDetailActivity();

    /** True when the layout's toolbar is to be the screen's action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True when the window's status bar is to take the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen has made its views, with the toolbar's background colour (-1 if it
     * has none) and the colour for text and icons on it (-1: the screen takes it from the
     * toolbar theme).
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which finds nothing until the layout is set.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // After setActionBar, getActionBar returns this toolbar's bar, so it is not null
                // here.
                getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a gradient or image yields -1. An
            // opaque white background (0xFFFFFFFF is -1 as an int) is also treated as no colour.
            int swatchColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            if (getHandleCustomWindowColor() && swatchColor != -1) {
                getWindow().setStatusBarColor(swatchColor);
            }
            // The text colour is always -1, so the screen reads it from the toolbar theme.
            onToolbarSwatchReady(swatchColor, -1);
        }
    }

    /** Shows the title on the toolbar (and as the screen's title). */
    protected void setToolbarTitle(final int titleRes) {
        setTitle(titleRes);
        // May be null, for instance when no toolbar became the action bar. Then only the screen's
        // own title is set.
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleRes);
        }
    }

    /**
     * Finishes the screens' options menu: tints the icons of its items with the toolbar's text
     * colour, as the toolbar's own title is drawn. The app-wide items of the larger app
     * ({@code withAppItems}) are not part of this app; the screens pass false.
     *
     * @return whether the menu is to be shown
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean withAppItems) {
        // 0 when the theme defines no toolbar_theme; the icons are then left untinted.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.readPrimaryColor(ThemeUtils.obtainStyledTheme(this, toolbarTheme));
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() first, because drawables loaded from the same resource share state,
                    // and tinting one would tint that icon everywhere it is used.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /** Up: back to the parent screen. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Checked again so that a home press with no declared parent falls through to the default
        // handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent().setClassName(this, ActivityHelper.findParent(this));
            // CLEAR_TOP returns to an existing parent instance instead of stacking a new one, and
            // finish() removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a section of a track-info dialog (its heading, line and text) with the text, or hides
     * the section when the text is empty.
     */
    protected static void showSection(final View trackInfoView, final int headingId, final int lineId,
                                      final int textId, final String text) {
        // Both null and "" hide the heading, line and text together.
        int visibility = text == null || text.length() == 0 ? View.GONE : View.VISIBLE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Called when an ad load put off until the screen was shown is due. The ad stand-in
     * ({@link AdManager}) puts none off, so this base does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Works out once, for one screen class, whether Up can lead anywhere: to the first screen of
     * {@link #getParentClassNamesArray()} other than the screen itself that this app declares.
     */
    public static class ActivityHelper {
        /**
         * null means not yet worked out. After the first call the answer is kept for the life of
         * this helper.
         */
        private Boolean reachable;

        /** Whether a parent screen is reachable; {@code style} is the Up style asked for ("material"). */
        public boolean isReachable(final MivorioActivity activity, final String style) {
            if (reachable == null) {
                reachable = findParent(activity) != null;
            }
            return reachable;
        }

        /** The class name of the parent screen, or null if none is declared. */
        static String findParent(final MivorioActivity activity) {
            PackageManager packageManager = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                // A screen listed as its own parent is skipped, so Up never relaunches the same
                // screen.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // Only checks that this app declares the class. An undeclared name throws, and
                    // the next name is tried.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // not part of this app
                }
            }
            return null;
        }
    }
}
