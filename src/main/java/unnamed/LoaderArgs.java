package unnamed;

/**
 * Marker type of the extra argument of ResourceLoadThread's package constructor.
 */
class LoaderArgs {
}
