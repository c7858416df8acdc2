/*
 * Storage operations for programmes: bulk insert, per-channel upcoming and time-range queries, and
 * deletion.
 */
package de.pelbetix.tvguide.api.persistance;

import de.pelbetix.tvguide.api.model.Programme;

import java.util.Date;
import java.util.List;

public interface ProgrammeDao {

    void insertAll(List<Programme> programmes);

    List<Programme> getUpcoming(long channelId, Date now);

    List<Programme> getBetween(long channelId, Date start, Date stop);

    void deleteExpired();

    void deleteAll();
}
