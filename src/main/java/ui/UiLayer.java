package ui;

/** A UI layer above the game view; none is part of this app. */
public interface UiLayer
{
	enum Mode
	{
	}
}
