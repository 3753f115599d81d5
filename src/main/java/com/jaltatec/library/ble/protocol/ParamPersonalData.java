/*
 * Holds personal and goal settings as private fields behind plain getters and setters, with no
 * validation or conversion, so each value is exactly what the caller stored. The main goal uses
 * the TargetType enum, while the one-off goal keeps its type as a raw int.
 */
package com.jaltatec.library.ble.protocol;

public class ParamPersonalData extends AData {

    private int age;
    private Unit unit;
    private Gender gender;
    private int timeZone;
    private int height;
    private int weight;
    private TargetType targetType;
    private int targetValue;
    /**
     * Kept as an int, unlike targetType; TargetType.valueToEnum maps 1-4 to an enum value when
     * needed.
     */
    private int targetTypeOnce;
    private int targetValueOnce;
    /**
     * Not range-checked here.
     */
    private int hrmInterval;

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

    /**
     * Stores whatever value is given, including zero or negative numbers.
     */
    public void setAge(int age) {
        this.age = age;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public int getTimeZone() {
        return timeZone;
    }

    /**
     * The unit of timeZone is not set by this class.
     */
    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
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

    public TargetType getTargetType() {
        return targetType;
    }

    public void setTargetType(TargetType targetType) {
        this.targetType = targetType;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }
}
