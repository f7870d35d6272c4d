/*
 * Builds the backend URLs at class load from one host and path prefix; CLIENT_LOG_URL appends
 * /client-log to the API base.
 */
package com.selsatix.xiyou.internal;

/**
 * 生产环境端点常量。
 */
public final class ProductionEndpoints {
    private ProductionEndpoints() {}

    public static final String REMOTE_HOST = "app-backend.example";
    public static final String BACKEND_PREFIX = "/xiyou";
    public static final String API_BASE_URL = "https://" + REMOTE_HOST + BACKEND_PREFIX + "/api";
    public static final String CLIENT_LOG_URL = API_BASE_URL + "/client-log";
}
