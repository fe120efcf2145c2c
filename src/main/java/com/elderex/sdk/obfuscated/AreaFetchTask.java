package com.elderex.sdk.obfuscated;

/**
* Area fetch task. If it is time for fetch then cause areas to be loaded.
*/
public final class AreaFetchTask implements FetchManager.Fetcher {
    private AreaManager store;
    private GeofenceRequest fetcher;
    private String areaSource;

    /**
    * Construct fetch task
    *
    * @param store decides whether areas should be fetched
    * @param fetcher performs the area fetch
    * @param areaSource source of the areas
    */
    public AreaFetchTask(final AreaManager store, final GeofenceRequest fetcher, String areaSource) {
        this.store = store;
        this.fetcher = fetcher;
        this.areaSource = areaSource;
    }

    @Override
    public final String getAreaSource() {
        return this.areaSource;
    }

    @Override
    public final boolean adviseFetch(final boolean preloadTime) {
        // The store alone decides whether a fetch is due; preloadTime is passed through unchanged.
        return this.store.shouldFetchAreas(preloadTime);
    }

    @Override
    public final void fetchAreas() {
        // Exceptions from the fetch are logged here and not rethrown, so the caller carries on
        // after a failed fetch.
        try {
            this.fetcher.fetch();
        } catch (Exception e) {
            Logger.logException("elderex.Fetcher", "Problem while fetching areas", e);
        }
    }
}
