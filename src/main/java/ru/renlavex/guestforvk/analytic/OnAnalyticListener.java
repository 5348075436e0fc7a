package ru.renlavex.guestforvk.analytic;

import java.util.Map;

/**
 * What a scan reports, on the main thread.
 */
public interface OnAnalyticListener {
    void onSuccess();

    void onStep(String user);

    void onStep(Map<String, Object> item);

    void onStep(Map<String, Object> item, Integer likedUserId);

    void onProgress(Integer index, Integer length);

    void onError();
}
