package com.wellelia.cloud.event;

/**
 * Posted when files have been shared to the family circle. Has no fields; an instance carries nothing beyond its own type.
 */
public class FamilyShareEvent {
}
