/*
 * Keeps one app-wide playlist and the index of the current track, locking on the single instance
 * for every change. setPlaylist copies the given items into its own list, and previous, next and
 * moveToRandom move the index with wraparound. getCurrent reads the track at the index.
 */
package com.wellelia.cloud.ijkplayer;

import com.wellelia.cloud.domain.UrlBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The audio playlist shared by the player screen and the playback service: the list and the
 * position of the track being played. Moving past either end wraps around.
 */
public class PlayerManager {

    private static PlayerManager instance;

    private final List<UrlBean> playlist = new ArrayList<UrlBean>();
    /**
     * -1 means no current track; setPlaylist keeps it at -1 only while the list is empty.
     */
    private int position = -1;
    private final Random random = new Random();

    private PlayerManager() {
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized PlayerManager getInstance() {
        if (instance == null) {
            instance = new PlayerManager();
        }
        return instance;
    }

    /**
     * An index outside the list (e.g. -1 from indexOf) starts at the first track.
     */
    public synchronized void setPlaylist(List<UrlBean> list, int index) {
        playlist.clear();
        if (list != null) {
            playlist.addAll(list);
        }
        if (playlist.isEmpty()) {
            position = -1;
        } else {
            // With 3 tracks, index 5 or -1 starts at 0 and index 2 stays 2.
            position = (index >= 0 && index < playlist.size()) ? index : 0;
        }
    }

    /**
     * Null when no playlist is set.
     */
    public synchronized UrlBean getCurrent() {
        if (position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.get(position);
    }

    /**
     * Same as getCurrent.
     */
    public UrlBean getCurrentBean() {
        return getCurrent();
    }

    /**
     * Previous and next only make sense with more than one track.
     */
    public synchronized boolean canSkip() {
        return playlist.size() > 1;
    }

    public synchronized void previous() {
        if (playlist.isEmpty()) {
            return;
        }
        // Adding the size keeps the remainder non-negative: with 3 tracks, position 0 goes to (0 -
        // 1 + 3) % 3 = 2.
        position = (position - 1 + playlist.size()) % playlist.size();
    }

    public synchronized void next() {
        if (playlist.isEmpty()) {
            return;
        }
        // With 3 tracks, position 2 goes to (2 + 1) % 3 = 0.
        position = (position + 1) % playlist.size();
    }

    /**
     * Same as next.
     */
    public void moveToNext() {
        next();
    }

    /**
     * Picks another track at random; with one track it stays.
     */
    public synchronized void moveToRandom() {
        int size = playlist.size();
        if (size <= 1) {
            return;
        }
        // Draws one of size - 1 slots and skips over the current index, so the current track is
        // never picked: with 4 tracks at position 2, draws 0, 1, 2 give 0, 1, 3.
        int next = random.nextInt(size - 1);
        position = next >= position ? next + 1 : next;
    }
}
