// Optional extra main-menu entries of a Gameloft build.
final class Features {
    // This build has no extra entries ("more games"/web links).
    static boolean isAvailable() {
        return false;
    }

    static boolean hasExtra() {
        return false;
    }
}
