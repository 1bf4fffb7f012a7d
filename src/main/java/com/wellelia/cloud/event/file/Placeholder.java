/*
 * Declares an empty public class that has no fields or methods.
 */
package com.wellelia.cloud.event.file;

public class Placeholder {
}
