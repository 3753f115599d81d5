// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;

import java.util.List;

public class WalkingRouteLine {

    private final List<WalkingStep> steps;

    WalkingRouteLine(List<WalkingStep> steps) {
        this.steps = steps;
    }

    public List<WalkingStep> getAllStep() {
        return steps;
    }

    public static class WalkingStep {
        private final RouteNode entrance;
        private final RouteNode exit;

        WalkingStep(RouteNode entrance, RouteNode exit) {
            this.entrance = entrance;
            this.exit = exit;
        }

        public RouteNode getEntrance() {
            return entrance;
        }

        public RouteNode getExit() {
            return exit;
        }
    }
}
