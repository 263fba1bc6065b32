// Unused overlay (declared by GameCanvas only).
final class Overlay {}
