/*
 * Turns step counts, timings and heart rates into distance, calories, speed, goal progress and
 * heart-rate zones. Step-based methods read stride, weight, height, unit system and goal settings
 * from SettingConfig on each call, so results follow the current settings. Distance is derived as
 * steps times stride over 100, then truncated or converted. The goal-percent overloads pick a
 * formula from the goal type: one recomputes totals from steps, the others take totals the caller
 * already has.
 */
package com.jaltatec.blesports.util;

import com.jaltatec.blesports.setting.SettingConfig;
import com.jaltatec.library.utils.DateUtil;
import com.jaltatec.library.utils.UnitConverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Formula {

    /**
     * Example: 1000 steps with stride 70 gives 700.0; casting to double first keeps the fraction
     * left by the division by 100.
     */
    private static double calculateDistance(int step, int stride) {
        return ((double) step) * stride / 100;
    }

    /**
     * The metric distance is truncated to a whole number before any yard conversion, so its
     * fraction is lost first; e.g. 1234 steps at stride 75 gives 925.5, returned as 925 when
     * metric.
     */
    public static int getDistanceMetreOrYard(int step) {
        double distanceMetric = calculateDistance(step, SettingConfig.getStrideMetric());
        int result =(int) distanceMetric;
        if (!SettingConfig.isMetric()) {
            result = UnitConverter.metre2YardNoRound(result);
        }
        return result;
    }

    /**
     * The metric distance is cut to whole units before dividing by 1000, so 925.5 becomes 0.925;
     * the mile conversion is applied to that truncated value when the setting is not metric.
     */
    public static double getDistanceKmOrMile(int step) {
        double distanceMetric = calculateDistance(step, SettingConfig.getStrideMetric());;
        double km = (int) distanceMetric / 1000.0;
        if (!SettingConfig.isMetric()) {
            km = UnitConverter.kmToMile(km);
        }
        return km;
    }

    /**
     * step数，体重，身高系数
     */
    public static double getCalories(int step, int weight, int height) {
        // Example: height 170, 10000 steps and weight 60 give 102000000 times 6.92 over one
        // million, about 705.8.
        return height * step * weight * 6.92 / 1E06;
    }

    public static double getCalories(int step) {
        // Uses the stored metric weight and height as the body factors.
        return getCalories(step, SettingConfig.getWeightMetric(),  SettingConfig.getHeightMetric());
    }

    public static double getMinute(int second) {
        // Returns fractional minutes, e.g. 90 seconds gives 1.5.
        return (double) second / 60;
    }

    public static double getSpeed(double distance, int second) {
        // A zero duration returns 0 instead of dividing by zero; otherwise distance is divided by
        // the duration in hours, so 5 over 1800 seconds gives 10 per hour.
        if (second == 0) {
            return 0;
        }
        return distance / (second / 3600.0);
    }

    /**
     * @return [0,1]
     */
    public static double getTargetPercent(int todaySecond, int todaySteps){
        // Recomputes today's total from raw steps using the stored settings, then divides it by
        // the goal; each branch leaves 0 when its goal is 0. For the time goal, 1800 seconds
        // against 60 minutes gives 0.5; for distance, the goal in km is multiplied by 1000 to
        // match the step-derived distance.
        double percent = 0.0;
        switch (SettingConfig.getTargetType()) {
            case SettingConfig.TARGET_TYPE_CALORIES:{
                double targetKcal = SettingConfig.getTargetKcal();
                if (targetKcal != 0) {
                    percent = getCalories(todaySteps, SettingConfig.getWeightMetric(), SettingConfig.getHeightMetric()) / targetKcal;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_DISTANCE:{
                double targetKm = SettingConfig.getTargetDistanceMetric();
                if (targetKm != 0) {
                    percent = calculateDistance(todaySteps, SettingConfig.getStrideMetric()) / (targetKm * 1000);
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_PACE:{
                double targetStep = SettingConfig.getTargetPace();
                if (targetStep != 0) {
                    percent = todaySteps / targetStep;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_MINUTE:{
                double targetMinute = SettingConfig.getTargetMinute();
                if (targetMinute != 0) {
                    percent = todaySecond / targetMinute / 60;
                }
                break;
            }
            default:
                break;
            }
        return Math.min(percent, 1.0);//限定最大值为1.0
    }

    /**
     * Uses totals the caller already computed, with distance in display units, and does not cap
     * the result, so passing the goal gives a value above 1; the goals are doubles, so no ratio is
     * truncated by integer division.
     */
    public static double getTargetPercent(int todaySteps, int todayKcal, float todayKmOrMile, int todaySecond) {
        double percent = 0.0;
        switch (SettingConfig.getTargetType()) {
            case SettingConfig.TARGET_TYPE_CALORIES:{
                double targetKcal = SettingConfig.getTargetKcal();
                if (targetKcal != 0) {
                    percent = todayKcal / targetKcal;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_DISTANCE:{
                double targetJmOrMile = SettingConfig.getTargetDistance();
                if (targetJmOrMile != 0) {
                    percent = todayKmOrMile / targetJmOrMile;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_PACE:{
                double targetStep = SettingConfig.getTargetPace();
                if (targetStep != 0) {
                    percent = todaySteps / targetStep;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_MINUTE:{
                double targetMinute = SettingConfig.getTargetMinute();
                if (targetMinute != 0) {
                    percent = todaySecond / targetMinute / 60;
                }
                break;
            }
            default:
                break;
        }
        return percent;
    }

    /**
     * @return [0,1]
     */
    public static double getTargetPercent(int targetType, int todaySteps, int todayKcal, float todayKmOrMile, int todaySecond){
        // Same ratios as the overload above, but the goal type comes from the caller instead of
        // the settings, and the result is capped at 1.0.
        double percent = 0.0;
        switch (targetType) {
            case SettingConfig.TARGET_TYPE_CALORIES:{
                double targetKcal = SettingConfig.getTargetKcal();
                if (targetKcal != 0) {
                    percent = todayKcal / targetKcal;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_DISTANCE:{
                double targetJmOrMile = SettingConfig.getTargetDistance();
                if (targetJmOrMile != 0) {
                    percent = todayKmOrMile / targetJmOrMile;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_PACE:{
                double targetStep = SettingConfig.getTargetPace();
                if (targetStep != 0) {
                    percent = todaySteps / targetStep;
                }
                break;
            }
            case SettingConfig.TARGET_TYPE_MINUTE:{
                double targetMinute = SettingConfig.getTargetMinute();
                if (targetMinute != 0) {
                    percent = todaySecond / targetMinute / 60;
                }
                break;
            }
            default:
                break;
        }
        return Math.min(percent, 1.0);//限定最大值为1.0
    }


    /**
     * Prints a list of doubles from 8 down to -16 followed by 6.5, then the natural-order binary
     * search index reported for each key from 8 down to -16.
     */
    public static void main(String[] args) {
        List<Double> list = new ArrayList<>();
        for(double i = 8;i>-17;i--){
            list.add(i);
        }
        list.add(6.5);
        for(int i=0;i<list.size();i++){
            System.out.println("list["+i+"]="+list.get(i));
        }
        for(double key = 8;key>-17;key--){
            System.out.println("key "+key+"  , index="+ Collections.binarySearch(list, key, null));
        }
    }

    // 根据心率、体重、年龄和运动时长计算卡路里：gender 为 0 用男性公式，为 1 用女性公式，其他返回 -1
    //    男性= (-55.0969 + 0.6309 x目前心率值 + 0.1988 x 体重（KG）+ 0.2017 x 年龄)/4.184 x 60 x 秒数/3600
    //    女性= (-20.4022 + 0.4472 x目前心率值- 0.1263 x 体重（KG）+ 0.074 x 年龄)/4.184 x 60 x 秒数/3600

    public static float getCalories(int bpm, float weightKg, int ageYear, int activitySeconds, int gender) {
        float calories = -1;
        switch (gender) {
            case SettingConfig.GENDER_MALE:
                calories = getCaloriesMale(bpm, weightKg, ageYear, activitySeconds);
                break;
            case SettingConfig.GENDER_FEMALE:
                calories = getCaloriesFemale(bpm, weightKg, ageYear, activitySeconds);
                break;
        }
        return calories;
    }

    public static float getCaloriesMale(int bpm, float weightKg, int ageYear, int activitySeconds) {
        // All arithmetic is float; the bracket is divided by 4.184, multiplied by 60, then scaled
        // by seconds over 3600. Example: 120 bpm, 70 kg, age 30 and 3600 seconds give 40.578 /
        // 4.184 * 60, about 581.9.
        float caloriesMale = (-55.0969F + 0.6309F * bpm + 0.1988F * weightKg + 0.2017F * ageYear) / 4.184F * 60 * activitySeconds / 3600;// 注意一下数据类型
        return caloriesMale;
    }

    public static float getCaloriesFemale(int bpm, float weightKg, int ageYear, int activitySeconds) {
        // Same scaling as the male formula, but weight lowers the result here because its term is
        // subtracted.
        float caloriesFemale = (-20.4022F + 0.4472F * bpm - 0.1263F * weightKg + 0.074F * ageYear) / 4.184F * 60 * activitySeconds / 3600;// 注意一下数据类型
        return caloriesFemale;
    }

    // 运动类型：最大心率 50% 及以下为 0，50%-65% 为 1，65%-85% 为 2，85% 及以上为 3

    public static int getSportsType(int bpm, String ymdOfBirthday) {
        // Derives the maximum heart rate from the birth date first, then classifies bpm against
        // it.
        int maxHeartRate = getMaxHeartRate(ymdOfBirthday);
        return getSportsType(bpm, maxHeartRate);
    }

    public static int getSportsType(int bpm, int maxHeartRate) {
        // The cast makes this a float ratio instead of integer division. Example: 150 bpm against
        // 187 gives about 0.80, zone 2; exactly 0.5 lands in zone 0 because the first test is
        // inclusive.
        float percent = (float) bpm / maxHeartRate;
        int sportsType = -1;
        if (percent <= 0.5f) {
            sportsType = 0;
        }else if (percent >= 0.5f && percent < 0.65f) {
            sportsType = 1;
        }else if (percent >= 0.65f && percent < 0.85f) {
            sportsType = 2;
        }else if (percent >= 0.85f) {
            sportsType = 3;
        }
        return sportsType;
    }

    public static int getMaxHeartRate(int ageYear) {
        // Example: age 30 gives 208 - 21 = 187; the float is then rounded to the nearest int.
        float maxHeartRate = 208 - 0.7F * ageYear;
        return Math.round(maxHeartRate);
    }

    public static int getMaxHeartRate(String ymdOfBirthday) {
        // The age is whatever DateUtil.getAge returns for the birthday string; the age formula is
        // then applied to it.
        int ageYear = DateUtil.getAge(ymdOfBirthday);
        return getMaxHeartRate(ageYear);
    }

}
