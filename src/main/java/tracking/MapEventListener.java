package tracking;

import plist.DictionaryList;

/**
 * The trail map LeaderManager shows group members on.
 */
public interface MapEventListener {
    // Members sharing their location, each with "name", "updated_at" and a "rect" map point.
    void updateFollowedUsers(DictionaryList users);

    int mapIndex();
}
