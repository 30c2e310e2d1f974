/*
 * Lists the possible sources of a result's content, from the backend through cache fallbacks to a
 * load error.
 */
package de.obvovan.lib.backend;

/**
 * Where the content of a result came from. The name is written into the meta block as
 * "cache_status" and read back by BasicDO.setCacheStatus.
 */
public enum CacheType
{
    CACHE_TYPE_UNSET,
    CONTENT_SERVED_FROM_BACKEND,
    CONTENT_SERVED_FROM_CACHE,
    CONTENT_SERVED_FROM_CACHE_AFTER_ERROR,
    CONTENT_SERVED_FROM_CACHE_DUE_OFFLINE,
    CONTENT_LOAD_ERROR
}
