/*
 * Describes one file operation (copy, move or delete) on a path, with a priority and a recursive
 * flag. Everything is set once in the constructor, and only getters follow.
 */
package com.wellelia.cloud.event;

public class FileOperation {

    public enum OperationType {
        COPY, MOVE, DELETE
    }

    private OperationType operation;
    private String path;
    private int priority;
    private boolean recursive;

    /**
     * No argument is checked, so a null type or path and any priority value are stored as given.
     */
    public FileOperation(OperationType operationType, String path, int priority, boolean recursive) {

        this.operation = operationType;
        this.path = path;
        this.priority = priority;
        this.recursive = recursive;
    }

    public OperationType getOperation() {
        return operation;
    }

    public String getPath() {
        return path;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isRecursive() {
        return recursive;
    }
}
