/*
 * A base for screens that live inside the slide menu. onCreate installs the R.layout.slide_menu
 * frame, and the setContentView override then puts each subclass layout into the main-screen
 * FrameLayout instead of replacing the whole window. The menu list is built from MENU_LABELS. A
 * tap closes the drawer and starts the class at the same position in MENU_SCREENS.
 */
package com.jaltatec.blesports.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.jaltatec.blesports.BleSportsService;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.about.AboutActivity;
import com.jaltatec.blesports.antilost.AntiLostActivity;
import com.jaltatec.blesports.dfu.auto.DfuAutoActivity;
import com.jaltatec.blesports.rank.RankListActivity;
import com.jaltatec.blesports.setting.SettingActivity;
import com.jaltatec.library.ble.BleActivity;

/**
 * Puts the screen's content into a slide menu whose list opens the screens reached from nowhere
 * else. Labels and screens share their index.
 */
public abstract class SlideMenuActivity extends BleActivity<BleSportsService> {
	/**
	 * Must keep the same length and order as MENU_SCREENS, e.g. position 2 is the rank label and
	 * opens RankListActivity; a label with no screen at its index throws on tap.
	 */
	private static final int[] MENU_LABELS = {
			R.string.slide_menu_setting,
			R.string.slide_menu_anti_lost,
			R.string.slide_menu_rank,
			R.string.slide_menu_upgrade,
			R.string.slide_menu_about
	};
	private static final Class<?>[] MENU_SCREENS = {
			SettingActivity.class,
			AntiLostActivity.class,
			RankListActivity.class,
			DfuAutoActivity.class,
			AboutActivity.class
	};

	/**
	 * Protected so subclasses can open or close the menu themselves.
	 */
	protected SlideMenu slideMenu;
	private FrameLayout mainScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// super: the override below inflates into mainScreen, which is set only afterwards.
		super.setContentView(R.layout.slide_menu);
		slideMenu = (SlideMenu) findViewById(R.id.slide_menu);
		mainScreen = (FrameLayout) findViewById(R.id.slide_menu_main);
		initMenuList();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Subclasses must call this after super.onCreate; before that mainScreen is null and the
		// inflated view is not attached anywhere.
		LayoutInflater.from(this).inflate(layoutResID, mainScreen);
	}

	private void initMenuList() {
		String[] labels = new String[MENU_LABELS.length];
		for (int i = 0; i < labels.length; i++) {
			// Labels are resolved once, when the screen is created.
			labels[i] = getString(MENU_LABELS[i]);
		}

		ListView menuList = (ListView) findViewById(R.id.slide_menu_list);
		menuList.setAdapter(new ArrayAdapter<>(this, R.layout.slide_menu_item, labels));
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The drawer is closed first, so the main screen is showing when the user comes
				// back.
				slideMenu.closeMenu();
				startActivity(new Intent(SlideMenuActivity.this, MENU_SCREENS[position]));
			}
		});
	}
}
