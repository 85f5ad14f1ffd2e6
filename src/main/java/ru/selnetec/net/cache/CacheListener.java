/*
 * Pairs an outgoing protobuf request with a builder for its response and is handed to
 * CacheManager.sendRequest. Subclasses get the response in onSuccess or are told of onFailure.
 */
package ru.selnetec.net.cache;

import com.google.protobuf.GeneratedMessageV3;

/**
 * Обработчик ответов от сервера
 */
public abstract class CacheListener {

    public abstract void onSuccess(GeneratedMessageV3 response);
    public abstract void onFailure();

    public GeneratedMessageV3 requestBuilder;
    public GeneratedMessageV3.Builder responseBuilder;

    public CacheListener(GeneratedMessageV3 requestBuilder, GeneratedMessageV3.Builder responseBuilder) {
        this.requestBuilder = requestBuilder;
        this.responseBuilder = responseBuilder;
    }
}
