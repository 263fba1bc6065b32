// An object whose data depends on the loaded track; reloaded after a track change.
final class Entity {
    boolean needsReload;

    void reload() {
        needsReload = false;
    }
}
