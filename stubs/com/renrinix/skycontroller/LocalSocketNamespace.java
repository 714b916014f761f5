/*
 * Stand-in for the SkyController system's abstract namespace of local sockets (Android's
 * LocalSocketAddress.Namespace.ABSTRACT): on this machine a name is a Unix-domain socket file of
 * that name in one folder, where the SkyController's services listen and where the start harness
 * connects the app's LocalSocket.
 *
 * The folder is a setting pointing at this machine, the Java system property
 * "skycontroller.localsocket.folder" (FOLDER_PROPERTY); by default a folder of this process under
 * java.io.tmpdir, so runs that go on at the same time don't meet.
 */
package com.renrinix.skycontroller;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class LocalSocketNamespace
{
    public static final String FOLDER_PROPERTY = "skycontroller.localsocket.folder";

    private LocalSocketNamespace()
    {
    }

    /** The socket file of that name. */
    public static Path path(String name)
    {
        // Unlike Android's abstract namespace, which all processes share, the default folder
        // differs per process id.
        String folder = System.getProperty(FOLDER_PROPERTY,
                Paths.get(System.getProperty("java.io.tmpdir"), "localsocket-" + ProcessHandle.current().pid()).toString());
        return Paths.get(folder, name);
    }
}
