package com.wellelia.cloud.domain;

/**
 * The data of the cloud's answer to deleting a friend. The app reads only the answer's code and
 * description, none of its data.
 */
public class DeleteFriendBean {
}
