package jabber.core;

/** Marks a screen that lists the roster's contacts. */
public interface Rosterable {
}
