/*
 * Stand-in for the Cling UPnP library's Service (not served by any registry): a UPnP/DLNA control
 * point is a device service, so this is a plain stand-in. It never reaches the network; the only
 * renderers are the ones registered in its Registry, each keeping its playback state in memory.
 * One service of a renderer with its state: the transport's URI and metadata, its state
 * (STOPPED, PLAYING, PAUSED_PLAYBACK), the position in seconds (running on while playing), the
 * volume, and the length of the media once the renderer has read it (setTrackDurationMillis; 0,
 * unknown, for each new URI).
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.UDAServiceType;

/**
 * Holds the renderer's playback state itself; Cling's Service only describes actions and state
 * variables, and the state lives on the device.
 */
public class Service {

    private final UDAServiceType serviceType;
    private String transportUri;
    private String transportUriMetaData;
    private String transportState = "NO_MEDIA_PRESENT";
    private long positionMillis;
    private long playingSince;
    private int volume = 50;
    private long trackDurationMillis;

    public Service(UDAServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public UDAServiceType getServiceType() {
        return serviceType;
    }

    public synchronized String getTransportUri() {
        return transportUri;
    }

    public synchronized void setTransportUri(String uri, String metaData) {
        transportUri = uri;
        transportUriMetaData = metaData;
        transportState = "STOPPED";
        positionMillis = 0;
        trackDurationMillis = 0;
    }

    public synchronized String getTransportState() {
        return transportState;
    }

    public synchronized void setTransportState(String state) {
        positionMillis = getPositionMillis();
        playingSince = System.currentTimeMillis();
        if ("STOPPED".equals(state)) {
            positionMillis = 0;
        }
        transportState = state;
    }

    public synchronized long getPositionMillis() {
        if ("PLAYING".equals(transportState)) {
            // While playing, the time since the last change is added: 10000 stored, read 2500 ms
            // later, gives 12500.
            return positionMillis + System.currentTimeMillis() - playingSince;
        }
        return positionMillis;
    }

    public synchronized void setPositionMillis(long millis) {
        positionMillis = millis;
        playingSince = System.currentTimeMillis();
    }

    public synchronized int getVolume() {
        return volume;
    }

    public synchronized void setVolume(int volume) {
        this.volume = volume;
    }

    public synchronized long getTrackDurationMillis() {
        return trackDurationMillis;
    }

    public synchronized void setTrackDurationMillis(long millis) {
        trackDurationMillis = millis;
    }
}
