package game;

/** A game loop apart from the engine's; none is part of this app. */
public interface GameLoop
{
}
