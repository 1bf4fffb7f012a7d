package com.wellelia.cloud.domain;

/**
 * The data of a reply that only reports whether an operation was done: the outcome is in the
 * reply's code and description, and no caller reads a field of it.
 */
public class OperationBean {
}
