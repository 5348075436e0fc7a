package ru.renlavex.guestforvk.analytic;

/**
 * A long scan over VK data that reports to its listener and can be stopped.
 */
public interface IAnalyticManager {
    void run(OnAnalyticListener onAnalyticListener, String id);

    boolean isStop();

    void setStop(boolean isStop);
}
