package ru.renlavex.guestforvk.view.adapter;

/**
 * Name suggestions for the filter screen, which only declares it.
 */
public class AutoCompleteAdapter {
}
