/*
 * Empty class with no fields or methods; its type alone distinguishes it.
 */
package com.wellelia.cloud.event;

public class CloseEvent {
}
