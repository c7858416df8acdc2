/*
 * Holds one TV channel as read from and written to the Channel table, with a favorite flag and a
 * priority used to order favorites. Identity is the numeric id alone: equals and hashCode ignore
 * every other field. Two copies with different names or flags therefore compare equal, and sets or
 * maps keyed on channels treat them as one.
 */
package de.pelbetix.tvguide.api.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Channel implements Serializable {

    private long id;
    private String language;
    private String displayName;
    private Category category;
    private String xmlId;
    private boolean favorite;
    /**
     * Defaults to Integer.MAX_VALUE, so a channel whose priority was never set sorts after all
     * others in the favorites query, which orders by priority.
     */
    private int priority = Integer.MAX_VALUE;

    public final Category getCategory() {
        return category;
    }

    public final String getDisplayName() {
        return displayName;
    }

    public final boolean getFavorite() {
        return favorite;
    }

    public final long getId() {
        return id;
    }

    public final String getLanguage() {
        return language;
    }

    public final int getPriority() {
        return priority;
    }

    public final String getXmlId() {
        return xmlId;
    }

    public final void setCategory(Category category) {
        this.category = category;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final void setXmlId(String xmlId) {
        this.xmlId = xmlId;
    }

    /**
     * Returns the display name, so a Channel prints as its name.
     */
    public String toString() {
        String displayName = this.displayName;
        if(displayName != null) {
            return displayName;
        } else {
            // With no display name this never returns a string: if throwNpe() returns, throw null
            // raises a NullPointerException.
            Intrinsics.throwNpe();
            throw null;
        }
    }

    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null || !Intrinsics.areEqual(Channel.class, obj.getClass())) {
            return false;
        } else {
            Channel channel = (Channel)obj;
            return this.id == channel.id;
        }
    }

    public int hashCode() {
        long id = this.id;
        // Folds the 64-bit id into an int by XOR of its high and low halves: id 4294967298 (high
        // 1, low 2) gives 3.
        return (int)(id ^ id >>> 32);
    }
}
