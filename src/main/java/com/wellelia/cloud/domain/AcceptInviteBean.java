package com.wellelia.cloud.domain;

/**
 * The data of the cloud's answer to accepting a friend invitation. The app reads only the answer's
 * code and
 * description, none of its data.
 */
public class AcceptInviteBean {
}
