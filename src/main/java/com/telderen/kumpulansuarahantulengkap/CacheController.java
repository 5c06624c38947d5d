package com.telderen.kumpulansuarahantulengkap;

/** The audio cache as the screens hold it; AudioCacheService is the one implementation. */
public interface CacheController {
}
