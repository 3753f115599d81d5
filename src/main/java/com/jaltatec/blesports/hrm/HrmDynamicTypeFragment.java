/*
 * Shows how long one heart-rate record kept the wearer in each of four exercise zones. update
 * splits the entity's comma-separated bpm samples and classifies each one with
 * Formula.getSportsType against the stored birthday. Each sample adds five seconds to one of four
 * counters, and the two setSportsTypeTimeTv overloads format those counters into the four text
 * views. update must run only after onViewCreated has bound the views.
 */
package com.jaltatec.blesports.hrm;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaltatec.blesports.R;
import com.jaltatec.blesports.db.HrmDynamicEntity;
import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.blesports.util.Formula;
import com.jaltatec.library.utils.DateUtil;

public class HrmDynamicTypeFragment extends Fragment {

	private TextView warmupSecondTv;
	private TextView weightlossSecondTv;
	private TextView aerobicSecondTv;
	private TextView athleticSecondTv;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// The retained instance survives configuration changes, but the text views are looked up
		// again each time onViewCreated runs.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.hrm_dynamic_type, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		warmupSecondTv = (TextView) view.findViewById(R.id.tv_warmup_time);
		weightlossSecondTv = (TextView) view
				.findViewById(R.id.tv_weightloss_time);
		aerobicSecondTv = (TextView) view.findViewById(R.id.tv_aerobic_time);
		athleticSecondTv = (TextView) view.findViewById(R.id.tv_athletic_time);
	}

	public void update(HrmDynamicEntity entity) {
		// Slots follow the argument order of setSportsTypeTimeTv: 0 warm-up, 1 weight loss, 2
		// aerobic, 3 athletic. getSportsType must therefore return 0 to 3, or the increment below
		// throws.
		int[] times = new int[4];

		if (entity != null && entity.getBpm_array().length() > 0) {

			String[] bpmArray = entity.getBpm_array().split(",");

			for (String bpmStr : bpmArray) {

				int bpm = Integer.parseInt(bpmStr);
				int type = Formula.getSportsType(bpm,
						SettingConfig.getBirthday());
				// each sample accounts for 5 seconds
				times[type] += 5;
			}

			// For example, twelve samples classed as type 2 leave times[2] at 60, which is then
			// formatted as the aerobic time.
			setSportsTypeTimeTv(times);

		} else {

			// A null entity or an empty bpm string writes zero to all four fields instead of
			// leaving the previous record's values.
			setSportsTypeTimeTv(times);
		}
	}

	private void setSportsTypeTimeTv(int[] times) {

		setSportsTypeTimeTv(times[0],
				times[1],
				times[2],
				times[3]);
	}

	private void setSportsTypeTimeTv(int warmupSecond, int weightLossSecond,
			int aerobicSecond, int atheleticSecond) {
		athleticSecondTv.setText(DateUtil
				.formatHHmmFromSecond(atheleticSecond));
		aerobicSecondTv.setText(DateUtil.formatHHmmFromSecond(aerobicSecond));
		weightlossSecondTv.setText(DateUtil
				.formatHHmmFromSecond(weightLossSecond));
		warmupSecondTv.setText(DateUtil.formatHHmmFromSecond(warmupSecond));
	}

}
