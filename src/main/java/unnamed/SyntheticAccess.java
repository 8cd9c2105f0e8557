package unnamed;

/**
 * Marker type of the extra argument that lets a package class reach a private constructor.
 */
class SyntheticAccess {
}
