package com.jaldelio.playProxy;

/**
 * State of an offline download task; stored with the task (Java-serialized).
 */
public enum OfflineTaskStatus {
    ready,
    running,
    paused,
    finished,
    failed
}
