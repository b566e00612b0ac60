/*
 * Finds a per-user data directory for the host OS, or takes it from an environment override. It
 * creates that directory and five subdirectories under it. All of them are resolved once, when the
 * object initializes, and the getters only return the stored files.
 */
package com.garrelia.desktop

import java.io.File

object AppDirectories {

    private val osName = System.getProperty("os.name").lowercase()
    val isWindows = osName.contains("win")
    val isMac     = osName.contains("mac")
    val isLinux   = osName.contains("linux")

    val dataDirectory: File get() = dataDir
    val stateDirectory: File get() = stateDir
    val catalogsDirectory: File get() = catalogsDir
    val booksDirectory: File get() = booksDir
    val localDirectory: File get() = localDir
    val coversDirectory: File get() = coversDir

    /**
     * mkdirs also creates missing parents, and a directory that already exists is returned as it
     * is.
     */
    private fun dirUnder(parent: File, name: String): File {
        val dir = File(parent, name)
        dir.mkdirs()
        return dir
    }
    private fun resolveDataDir(): File {
        val userHome = System.getProperty("user.home")
        val override = System.getenv("CALIBRE_READER_HOME")
        // The override wins over every platform rule. On Linux and other systems, an unset or
        // blank XDG_DATA_HOME falls back to the home directory, so a home of /home/u gives
        // /home/u/.local/share/calibre-reader.
        val base = when {
            override != null -> File(override)
            isWindows -> File(System.getenv("APPDATA") ?: "$userHome\\AppData\\Roaming", "GarreLia")
            isMac     -> File(userHome, "Library/Application Support/GarreLia Desktop")
            else      -> {
                val xdgBase = System.getenv("XDG_DATA_HOME")
                    ?.takeIf { it.isNotBlank() }
                    ?: "$userHome/.local/share"
                File(xdgBase, "calibre-reader")
            }
        }
        base.mkdirs()
        return base
    }

    /**
     * Object properties initialize from top to bottom, so dataDir has to come before the
     * subdirectory properties that read it.
     */
    val dataDir: File      = resolveDataDir()
    val stateDir: File     = dirUnder(dataDir, "state")
    val catalogsDir: File  = dirUnder(dataDir, "catalogs")
    val booksDir: File     = dirUnder(dataDir, "books")
    val localDir: File     = dirUnder(dataDir, "local")
    val coversDir: File    = dirUnder(dataDir, "covers")
}
