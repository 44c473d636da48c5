/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.web.openapi;

public class PositionConstraint {
    private PositionConstraint() { }

    public static PositionConstraint last() { return new PositionConstraint(); }
}
