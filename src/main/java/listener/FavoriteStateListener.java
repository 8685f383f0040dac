package listener;

/**
 * The favourite state of the shown item is known or has changed.
 */
public interface FavoriteStateListener {
    void onFavoriteStateChange(boolean isFavorite);
}
