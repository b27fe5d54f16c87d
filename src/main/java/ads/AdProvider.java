package ads;

/** An ad network; none is part of this app. */
public interface AdProvider
{
}
