// Plain stand-in for the Baidu map SDK (not served); see README.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.search.core.SearchResult;

import java.util.Collections;

/**
 * Answers a walking search with the straight path from start to end, delivered to the listener
 * on the main thread.
 */
public class RoutePlanSearch {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    /**
     * Unlike the SDK, which sends the query to Baidu's route service, nothing leaves the device
     * here; a missing from or to node, or one without a location, gives RESULT_NOT_FOUND with null
     * route lines.
     */
    public boolean walkingSearch(WalkingRoutePlanOption option) {
        final WalkingRouteResult result;
        if (option.from == null || option.from.location == null || option.to == null || option.to.location == null) {
            result = new WalkingRouteResult(null);
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
        } else {
            WalkingRouteLine.WalkingStep step = new WalkingRouteLine.WalkingStep(
                    new RouteNode(option.from.location), new RouteNode(option.to.location));
            result = new WalkingRouteResult(Collections.singletonList(
                    new WalkingRouteLine(Collections.singletonList(step))));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetWalkingRouteResult(result);
                }
            }
        });
        return true;
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
