/*
 * Holds one broadcast listing: its channel, start and stop times, title and subtitle, description,
 * genre, an age value, an image URL, the language and the release year. It links to its channel
 * only through channelId, which matches Channel.id. Like Channel, it is Serializable and compares
 * by id alone.
 */
package de.pelbetix.tvguide.api.model;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;
import java.util.Date;

public final class Programme implements Serializable {

    /**
     * Primary key of the Programme table, and the only field that equals and hashCode look at.
     */
    private long id;
    private String desc;
    private String genre;
    private int age;
    private String imageUrl;
    /**
     * start and stop may be null, because their columns are nullable INTEGER in the table schema.
     */
    private Date start;
    private Date stop;
    private String title;
    private String subtitle;
    /**
     * Declared NOT NULL in the schema, so an unset value is stored as 0 rather than NULL.
     */
    private long channelId;
    private String language;
    /**
     * Primitive, so a missing year is 0, not null; the same holds for age.
     */
    private int releaseYear;

    public final int getAge() {
        return age;
    }

    public final long getChannelId() {
        return channelId;
    }

    public final String getDesc() {
        return desc;
    }

    public final String getGenre() {
        return genre;
    }

    public final long getId() {
        return id;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getLanguage() {
        return language;
    }

    public final int getReleaseYear() {
        return releaseYear;
    }

    public final Date getStart() {
        return start;
    }

    public final Date getStop() {
        return stop;
    }

    public final String getSubtitle() {
        return subtitle;
    }

    public final String getTitle() {
        return title;
    }

    public final void setAge(int age) {
        this.age = age;
    }

    public final void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public final void setDesc(String desc) {
        this.desc = desc;
    }

    public final void setGenre(String genre) {
        this.genre = genre;
    }

    public final void setId(long id) {
        this.id = id;
    }

    public final void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    public final void setReleaseYear(int releaseYear) {
        this.releaseYear = releaseYear;
    }

    public final void setStart(Date start) {
        this.start = start;
    }

    public final void setStop(Date stop) {
        this.stop = stop;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Matches only another Programme with the same id. Titles and times are not compared, so an
     * updated listing with the same id equals the old one.
     */
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if(obj == null || !Intrinsics.areEqual(Programme.class, obj.getClass())) {
            return false;
        } else {
            Programme programme = (Programme)obj;
            return this.id == programme.id;
        }
    }

    /**
     * Uses the same folding as Channel.hashCode and stays consistent with equals on id.
     */
    public int hashCode() {
        long id = this.id;
        return (int)(id ^ id >>> 32);
    }
}
