// Unused scene object (declared by GameCanvas only).
final class SceneObject {}
