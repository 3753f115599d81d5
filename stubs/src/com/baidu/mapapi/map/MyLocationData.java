// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.map;

public class MyLocationData {

    final double latitude;
    final double longitude;
    final float accuracy;

    private MyLocationData(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public static class Builder {
        private double latitude;
        private double longitude;
        private float accuracy;

        public Builder latitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder longitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        /** Radius of the fix in metres. */
        public Builder accuracy(float accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public MyLocationData build() {
            return new MyLocationData(latitude, longitude, accuracy);
        }
    }
}
