// Unused display layer (declared by GameCanvas only).
final class Layer {}
