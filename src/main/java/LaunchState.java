/**
 * Start-up flags that RA sets and GameScreen reads before it shows itself: busy while the game is
 * being built, and whether sound starts on.
 */
final class LaunchState {
    static boolean busy;
    static boolean soundEnabled;
}
