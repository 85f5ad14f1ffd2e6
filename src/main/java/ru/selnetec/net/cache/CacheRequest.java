/*
 * Generic wrapper that pairs a protobuf request with a typed response slot. Priority defaults to
 * COMMON, and subclasses may override getPriority to return another IQueueManager.PRIORITY.
 */
package ru.selnetec.net.cache;

import com.google.protobuf.GeneratedMessageV3;

import ru.selnetec.net.queuemanager.IQueueManager;

public abstract class CacheRequest<T> {

    public GeneratedMessageV3 request;
    public T response;

    public CacheRequest(GeneratedMessageV3 request) {
        this.request = request;
    };

    public abstract void onSuccess(T response);

    public abstract void onFailure();

    public IQueueManager.PRIORITY getPriority() {
        return IQueueManager.PRIORITY.COMMON;
    }
}
