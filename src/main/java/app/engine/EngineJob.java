package app.engine;

/**
 * A running load job as the bookkeeping here sees it. Glide's own EngineJob is package-private, so
 * the jobs tracked by ActiveResources and reported to EngineJobListener implement this instead.
 */
public interface EngineJob<R> {

    /**
     * True when the job may only be served from cache; such jobs are tracked apart from normal
     * ones.
     */
    boolean onlyRetrieveFromCache();
}
