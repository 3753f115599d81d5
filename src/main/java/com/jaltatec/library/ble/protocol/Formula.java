/*
 * Pedometer estimates from steps and body measures: stride is height times 0.415 for MALE, else
 * 0.413, cut to int, and distance is steps times stride over 100; for example 1000 steps at height
 * 170, male, gives stride 70 and distance 700, converted to yards for IMPERIAL.
 */
package com.jaltatec.library.ble.protocol;

import com.jaltatec.library.utils.UnitConverter;

public class Formula {

    private static double calculateDistance(int step, int stride) {
        return (double) step * stride / 100.0;
    }

    public static int getDistanceMetreOrYard(int step, int height, final Gender gender, final Unit unit) {
        final int stride = (int) getStride(gender, height);
        int distance = (int) calculateDistance(step, stride);
        if (unit == Unit.IMPERIAL) {
            distance = UnitConverter.metre2YardNoRound(distance);
        }
        return distance;
    }

    public static double getCalories(int step, int weight, int height) {
        return step * height * weight * 6.92 / 1000000;
    }

    public static double getStride(final Gender gender, int height) {
        double stride;
        if (gender == Gender.MALE) {
            stride = height * 0.415;
        } else {
            stride = height * 0.413;
        }
        return stride;
    }
}
