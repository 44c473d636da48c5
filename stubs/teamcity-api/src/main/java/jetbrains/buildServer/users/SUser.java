/* Stand-in for TeamCity's open API (the program that loads this plug-in): only what the plug-in and its host call. */
package jetbrains.buildServer.users;

import jetbrains.buildServer.serverSide.auth.Permission;

/** A user of the server. */
public interface SUser {
    boolean isPermissionGrantedGlobally(Permission permission);
}
