/*
 * Holds the settings exchanged with the device as primitive fields, grouped into two pages for
 * comparison. getPage1Defference and getPage2Defference each check fields in a fixed order and
 * return the SettingConfig code of the first field that differs, or 0 if none does. getDifference
 * and the equals methods build on these results, and getChangedName turns a code into a label for
 * logging. The class is Serializable so it can be carried in an intent extra, and Cloneable so
 * cloneIt can copy it.
 */
package com.jaltatec.blesports.setting;

import com.jaltatec.library.utils.zhy.L;

import java.io.Serializable;

/**
 * 需要和设备通信来传递的参数
 * 
 */
public class ParameterVO implements Cloneable, Serializable {

	/**
	 * The object is passed as a Serializable intent extra, and this fixed UID keeps serialized
	 * forms compatible across builds.
	 */
	private static final long serialVersionUID = 1L;

    // 当前显示的页码
    private int page;

    // 自行车胎周长
    private int bikePerimeter;

    // 自行车曲柄长度
    private float bikeCrank;

    /**
     * target type, single
     */
    private int targetTypeOnce;
    /**
     * target value, single
     */
    private int targetValueOnce;

    /**
     * hrm interval time
     */
    private int hrmInterval;

	// 统计单位
	private int unit;

    /**
     * age
     */
    private int age;

    /**
     * gender
     */
    private int gender;

    /**
     * time zone
     */
    private int timeZone;

	// 身高
	private int height;

	// 体重
	private int weight;

	// 跨步长度
	private int stride;

	// 目标设置
	private int targetType;

	// 目标值
	private int targetValue;

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getBikePerimeter() {
        return bikePerimeter;
    }

    public void setBikePerimeter(int bikePerimeter) {
        this.bikePerimeter = bikePerimeter;
    }

    public float getBikeCrank() {
        return bikeCrank;
    }

    public void setBikeCrank(float bikeCrank) {
        this.bikeCrank = bikeCrank;
    }

    public int getTargetTypeOnce() {
        return targetTypeOnce;
    }

    public void setTargetTypeOnce(int targetTypeOnce) {
        this.targetTypeOnce = targetTypeOnce;
    }

    public int getTargetValueOnce() {
        return targetValueOnce;
    }

    public void setTargetValueOnce(int targetValueOnce) {
        this.targetValueOnce = targetValueOnce;
    }

    public int getHrmInterval() {
        return hrmInterval;
    }

    public void setHrmInterval(int hrmInterval) {
        this.hrmInterval = hrmInterval;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * 浅度 Clone, 对象中不能包含其它对象
     * @return
     */
	public ParameterVO cloneIt() {
		// All fields are primitives, so the shallow copy from Object.clone gives a fully
		// independent object. The class implements Cloneable, so the catch branch and its null
		// result are not reached.
		ParameterVO parameter = null;
		try {
			parameter = (ParameterVO) this.clone();
        } catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return parameter;
	}
	/** 
	 * 浅度 Clone, 对象中不能包含其它对象
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * 获取两个不同之处，如果相同则返回0，
	 * 
	 * @param param
	 * @return
	 */
	public int getDifference(ParameterVO param) {
		
		// Page 2 is checked only when page 1 reports no change, so only one code is returned. For
		// example, if height and bikeCrank both differ, the result is PHSICAL_TYPE_HEIGHT alone.
		int changed = getPage1Defference(param);
		if(changed == 0){
		    changed = getPage2Defference(param);
		}
		if(L.isDebug) {
		    L.d("getDifference: changed=%d, name=%s", changed, getChangedName(changed));
		}
		return changed;
	}

    public int getPage2Defference(ParameterVO param){
        int changed = 0;

		// Unit is checked here as well as on page 1, so equalsPage2 notices a unit change by
		// itself. bikeCrank is a float compared with exact inequality.
		if (unit != param.getUnit()) {
			changed = SettingConfig.TYPE_UNIT;
		}else if (bikePerimeter != param.getBikePerimeter()){
			changed = SettingConfig.TYPE_BIKE_PERIMETER;
		}else if(bikeCrank != param.getBikeCrank()){
			changed = SettingConfig.TYPE_BIKE_CRANK;
		}
        return changed;
    }

    public int getPage1Defference(ParameterVO param){
        int changed = 0;
		// The order of the chain decides which code wins when several fields differ. page,
		// targetTypeOnce and targetValueOnce are not compared on either page, so a change to them
		// alone still counts as equal.
		if (unit != param.getUnit()) {
			changed = SettingConfig.TYPE_UNIT;
		} else if (height != param.getHeight()) {
			changed = SettingConfig.PHSICAL_TYPE_HEIGHT;
		} else if (weight != param.getWeight()) {
			changed = SettingConfig.PHSICAL_TYPE_WEIGHT;
		} else if (stride != param.getStride()) {
			changed = SettingConfig.PHSICAL_TYPE_STRIDE;
		} else if (targetType != param.getTargetType() || targetValue != param.getTargetValue()) {
			// A target change reports the other object's target type (1 to 4 in getChangedName),
			// not a fixed code. For example, a changed targetValue with type 3 returns 3. A type of
			// 0 would read as no change, so it reports the default type instead.
			changed = param.getTargetType() != 0 ? param.getTargetType() : SettingConfig.DFT_TARGET_TYPE;
		} else if (age != param.getAge()) {
			changed = SettingConfig.TYPE_AGE;
		} else if (gender != param.getGender()) {
			changed = SettingConfig.TYPE_GENDER;
		} else if (timeZone != param.getTimeZone()) {
			changed = SettingConfig.TYPE_TIME_ZONE;
		} else if (hrmInterval != param.getHrmInterval()) {
			changed = SettingConfig.TYPE_HRM_INTERVAL;

		}
        return changed;
    }
	/**
	 * 获取比较结果名称
	 */
	public static String getChangedName(int changed){
		// Labels are for logging only. Codes that match no case, including 0 for no change, give
		// "unknown". A Java switch needs distinct case constants, so all the SettingConfig codes
		// listed here differ from one another.
		String name = "unknown";
		switch(changed){
		case SettingConfig.TARGET_TYPE_CALORIES:
			name = "calories target";
			break;
	    case SettingConfig.TARGET_TYPE_DISTANCE:
            name = "distance target";
	        break;
	    case SettingConfig.TARGET_TYPE_PACE:
            name = "step target";
	        break;
	    case SettingConfig.TARGET_TYPE_MINUTE:
            name = "minute target";
	        break;
		case SettingConfig.PHSICAL_TYPE_HEIGHT:
			name = "height";
			break;
		case SettingConfig.PHSICAL_TYPE_WEIGHT:
			name = "weight";
			break;
		case SettingConfig.PHSICAL_TYPE_STRIDE:
			name = "stride";
			break;
		case SettingConfig.TYPE_UNIT:
			name = "unit";
			break;
		case SettingConfig.TYPE_AGE:
			name = "age";
			break;
		case SettingConfig.TYPE_GENDER:
			name = "gender";
			break;
		case SettingConfig.TYPE_TIME_ZONE:
			name = "timezone";
			break;
		case SettingConfig.TYPE_HRM_INTERVAL:
			name = "hrm interval";
			break;
		case SettingConfig.TYPE_BIKE_PERIMETER:
			name = "bike perimeter";
			break;
		case SettingConfig.TYPE_BIKE_CRANK:
			name = "bike crank";
			break;
		}
		return name;
	}
	@Override
	public boolean equals(Object obj) {
		if(obj != null
				&& obj instanceof ParameterVO){
			ParameterVO param = (ParameterVO) obj;
			// Equality uses the same two-page comparison, so objects that differ only in page,
			// targetTypeOnce or targetValueOnce are equal.
			return getDifference(param) == 0;
		}
		return false;
	}

	/**
	 * Compares only the page 1 fields plus unit, ignoring the bike fields.
	 */
	public boolean equalsPage1(Object obj){
		if(obj != null
				&& obj instanceof ParameterVO){
			ParameterVO param = (ParameterVO) obj;
			return getPage1Defference(param) == 0;
		}
		return false;
	}

	public boolean equalsPage2(Object obj){
		if(obj != null
				&& obj instanceof ParameterVO){
			ParameterVO param = (ParameterVO) obj;
			return getPage2Defference(param) == 0;
		}
		return false;
	}
	public int getUnit() {
		return unit;
	}

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public int getStride() {
		return stride;
	}

	public void setStride(int stride) {
		this.stride = stride;
	}

	public int getTargetType() {
		return targetType;
	}

	public void setTargetType(int targetType) {
		this.targetType = targetType;
	}

	public int getTargetValue() {
		return targetValue;
	}

	public void setTargetValue(int targetValue) {
		this.targetValue = targetValue;
	}

    /**
     * 最大页码
     */
    public static final int MAX_PAGE = 2;
}
