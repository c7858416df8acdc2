/*
 * Declares the channel reads and writes the database offers: full rows or ids only, for all
 * channels, for favorites or for one category, plus batch insert and single or batch update.
 */
package de.pelbetix.tvguide.api.persistance;

import de.pelbetix.tvguide.api.model.Category;
import de.pelbetix.tvguide.api.model.Channel;

import java.util.List;

public interface ChannelDao {

    List<Channel> getAllChannels();

    List<Channel> getFavoriteChannels();

    List<Channel> getChannelsByCategory(Category category);

    List<Long> getAllChannelIds();

    List<Long> getFavoriteChannelIds();

    List<Long> getChannelIdsByCategory(Category category);

    void insertChannels(List<Channel> channels);

    void updateChannel(Channel channel);

    void updateChannels(List<Channel> channels);

}
