/*
 * Shows the weekly step ranking in a ListView. onCreate inflates the layout, and initListView then
 * sets the title, gets the list from RankBiz and wraps it in RankAdapter. The adapter shows one
 * row per entry, with the 1-based position, a name taken from the user id, and the step value.
 */
package com.jaltatec.blesports.rank;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jaltatec.blesports.BackTitleBarActivity;
import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.RankEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * rank list
 */
public class RankListActivity extends BackTitleBarActivity {



    public static final String EXTRA_START_TIME = "extra_start_time";
	private List<RankEntity> dataList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rank_list);
        initListView();
	}
	


    /**
	 * init listview
	 * 
	 */
	private void initListView() {
        setTitleString(R.string.rank_weekly);

		ListView lv = (ListView) findViewById(R.id.lv_rank);
		// RankAdapter replaces a null result with an empty list, so the screen shows no rows
		// instead of failing.
		dataList = RankBiz.getInstance().getRankOfStepWeek();
		lv.setAdapter(new RankAdapter(this, dataList));
	}

	/**
	 * rankAdapter
	 * 
	 */
	class RankAdapter extends BaseAdapter {

		Context context;
		List<RankEntity> ranks;
		LayoutInflater inflater;

		public RankAdapter(Context context, List<RankEntity> data) {
			this.context = context;
			inflater = LayoutInflater.from(context);
			// The list is stored by reference rather than copied, so getCount and getView read the
			// same entries that the activity holds in dataList.
			if (data != null) {
				this.ranks = data;
			} else {
				ranks = new ArrayList<RankEntity>();
			}
		}

		public int getCount() {
			return ranks.size();
		}

		public Object getItem(int position) {
			return ranks.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewGroup vg;
			if (convertView != null) {
				vg = (ViewGroup) convertView;
			} else {
				// A new row is inflated without a parent only when there is no recycled view to
				// reuse.
				vg = (ViewGroup) inflater.inflate(R.layout.rank_list_item, null);
			}
			RankEntity one = (RankEntity) getItem(position);

			TextView userNameTv = (TextView) vg.findViewById(R.id.tv_user_name);
			TextView stepTv = (TextView) vg.findViewById(R.id.tv_step_num);
			
			// The displayed name is the text before the first "@" in the user id, so an id of the
			// form name@domain shows name. A null id, or an id with no "@", shows an empty name.
			String name = "";
			if(one.getUser_id() != null){
				int index = one.getUser_id().indexOf("@");
				if(index != -1) {
					name = one.getUser_id().substring(0, index);
				}
			}
			
			// Ranks are 1-based, so position 0 with the name "abc" shows "1: abc".
			userNameTv.setText(String.format("%d: %s", position+1, name));
			stepTv.setText(one.getValue() + " ");
			
			return vg;
		}

	}

}
