/*
 * Holds the view ids as static ints, for activities and tests to pass to findViewById;
 * AboutActivityTest, for example, clicks ViewIds.fab.
 */
package de.pelbetix.tvguide;

/**
 * The view ids that the screens look up, each the R.id of the same name.
 */
public final class ViewIds {
    public static final int toolbar = R.id.toolbar;
    public static final int fab = R.id.fab;
    public static final int list = R.id.list;
    public static final int search = R.id.search;
    public static final int firebaseAnalyticsSwitch = R.id.firebaseAnalyticsSwitch;
    public static final int firebaseAnalyticsButton = R.id.firebaseAnalyticsButton;
    public static final int consentButton = R.id.consentButton;
    public static final int appBar = R.id.appBar;
    public static final int nestedScrollView = R.id.nestedScrollView;

    /**
     * Private, so the class only holds constants and is never instantiated.
     */
    private ViewIds() {
    }
}
