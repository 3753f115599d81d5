package com.jaltatec.blesports.menu;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * Holds the main screen and, at the start edge, the menu that slides over it.
 */
public class SlideMenu extends DrawerLayout {

	public SlideMenu(Context context) {
		super(context);
	}

	public SlideMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public boolean isMainScreenShowing() {
		return !isDrawerVisible(GravityCompat.START);
	}

	public void openMenu() {
		openDrawer(GravityCompat.START);
	}

	public void closeMenu() {
		closeDrawer(GravityCompat.START);
	}
}
