package com.wellelia.cloud.event;

/**
 * Posted when one of the date tabs (day, month, year) of the timeline is selected. Has no fields; an instance carries nothing beyond its own type.
 */
public class DateTabSelectedEvent {
}
