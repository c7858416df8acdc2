/*
 * Lists the channel groupings the guide can filter by, each pairing a view id with a label string
 * resource from R. UNCATEGORIZED uses the same two resources as ALL, so both show the same label.
 * Stored rows name a category by its constant name, so renaming a constant makes old rows
 * unreadable.
 */
package de.pelbetix.tvguide.api.model;

import de.pelbetix.tvguide.R;

public enum Category {

    ALL(R.id.all, R.string.all),
    MAIN(R.id.main, R.string.main),
    MAIN2(R.id.main2, R.string.main2),
    MAIN3(R.id.main3, R.string.main3),
    SPORT(R.id.sport, R.string.sport),
    MUSIC(R.id.music, R.string.music),
    NEWS(R.id.news, R.string.news),
    KIDS(R.id.kids, R.string.kids),
    SPECIAL_INTEREST_STATION(R.id.special_interest_station, R.string.specialInterestStation),
    INTERNATIONAL_BROADCASTER(R.id.international_broadcaster, R.string.internationalBroadcaster),
    SKY(R.id.sky, R.string.sky),

    UNCATEGORIZED(R.id.all, R.string.all),
    FAVORITES(R.id.favorites, R.string.favorites);

    private final int resource;
    private final int stringResourceId;

    Category(int resource, int stringResourceId) {
        this.resource = resource;
        this.stringResourceId = stringResourceId;
    }

    public final int getResource() {
        return resource;
    }

    public final int getStringResourceId() {
        return stringResourceId;
    }
}
