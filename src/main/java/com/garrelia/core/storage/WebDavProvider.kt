package com.garrelia.core.storage

/**
 * The services a WebDAV folder can come from, each with a template of its
 * address. The address is only a template: what is in capitals is replaced
 * with the user's own server, user or drive.
 */
enum class WebDavProvider(val title: String, val address: String) {
    /**
     * Nextcloud and ownCloud share one template, with SERVER and USER in capitals for the user to
     * replace.
     */
    nextcloud("Nextcloud", "https://SERVER/remote.php/dav/files/USER/"),
    owncloud("ownCloud", "https://SERVER/remote.php/dav/files/USER/"),
    /**
     * These ports are only the template's; the general advice tells Synology and QNAP users to
     * take the address the NAS itself shows.
     */
    synology("Synology", "https://NAS:5006/"),
    qnap("QNAP", "https://NAS:5001/"),
    seafile("Seafile", "https://SERVER/seafdav/"),
    pcloud("pCloud", "https://webdav.pcloud.com/"),
    koofr("Koofr", "https://app.koofr.net/dav/Koofr/"),
    yandex("Yandex Disk", "https://webdav.yandex.com/"),
    jianguoyun("坚果云 Jianguoyun", "https://dav.jianguoyun.com/dav/"),
    hidrive("STRATO HiDrive", "https://webdav.hidrive.strato.com/"),
    kdrive("Infomaniak kDrive", "https://KDRIVE-ID.connect.kdrive.infomaniak.com/"),
    magenta("MagentaCLOUD", "https://magentacloud.de/remote.php/webdav/"),
    fourShared("4shared", "https://webdav.4shared.com/"),
    /**
     * These two templates are plain http, so their setup notes tell the user to reach them through
     * HTTPS away from home.
     */
    alist("AList / OpenList (阿里云盘, 百度网盘…)", "http://SERVER:5244/dav/"),
    rclone("rclone serve webdav", "http://SERVER:8080/"),
    /**
     * The semicolon ends the entries so that members can follow in the body.
     */
    ;

    /**
     * Where to find the address, for the services whose name means nothing
     * without an explanation: AList or OpenList is a gateway the reader
     * points at the drive that is actually full of books. rclone is the same
     * shape: a program that makes any cloud a WebDAV folder. Everyone else
     * is a cloud with a known address, or a NAS whose settings screen says it.
     */
    val setupNote: String?
        get() =
            when (this) {
                // Only these two services have a note; every other one falls to the general advice
                // in setupNoteFor.
                alist ->
                    "AList or OpenList, on your NAS or a computer at home, signs in to " +
                        "阿里云盘 (Aliyun Drive), 百度网盘 (Baidu Netdisk), 115, 夸克 " +
                        "(Quark) and many other drives, and shows them all as one WebDAV " +
                        "folder. In its admin page, add your drive under Storages; under " +
                        "Users, give your user WebDAV Read (and WebDAV Manage, to edit " +
                        "books' details here). Then enter its address with the drive's " +
                        "folder at the end, and that user's name and password. Away from " +
                        "home, reach it through HTTPS."
                rclone ->
                    "rclone, on your NAS or a computer, shows any drive it reaches as a " +
                        "WebDAV folder: run rclone serve webdav REMOTE: --addr :8080 " +
                        "--user NAME --pass PASSWORD, then enter its address with the " +
                        "folder at the end, and that name and password. Away from home, " +
                        "reach it through HTTPS."
                else -> null
            }

    /**
     * A null provider, or one without a note, gets the general advice, so the result is never
     * null.
     */
    companion object {
        /** The provider's own setup note, or the general advice on filling in the template. */
        fun setupNoteFor(provider: WebDavProvider?): String =
            provider?.setupNote
                ?: "Replace what is in capitals with your own, and add the folder at " +
                    "the end. Synology and QNAP: the WebDAV address the NAS shows " +
                    "(WebDAV Server package, or File Station)."
    }
}
