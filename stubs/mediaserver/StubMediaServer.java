package mediaserver;

/*
 * Stands in for the media servers on the local network that the app browses: the PC media server
 * ("MediaHome", model name "MediaHome") and third-party DLNA/UPnP MediaServers. A small UPnP
 * MediaServer (plain Java, no dependencies) that serves one folder, on 127.0.0.1 only:
 * - SSDP: answers M-SEARCH (ssdp:all, upnp:rootdevice, urn:schemas-upnp-org:device:MediaServer:1)
 *   on UDP <port>, with LOCATION = its device description;
 * - HTTP on TCP <port> (the same number): /description.xml (friendlyName, modelName, modelNumber,
 *   UDN, the ContentDirectory service), /ContentDirectory/control (SOAP Browse, BrowseDirectChildren
 *   and BrowseMetadata, answered in DIDL-Lite), /media/<relative path> (the files).
 *
 * Start: java stubs/mediaserver/StubMediaServer.java <folder> <port> [friendlyName] [modelName] [modelNumber]
 * (defaults "MediaHome Stand-in", "MediaHome", "2"). In process: new StubMediaServer(...).start(), stop().
 *
 * THE OBJECT-ID SCHEME (the app's MediaNode relies on it):
 * As a MediaHome (model name "MediaHome"): root "0" holds the containers (upnp:class object.container)
 *   "photos" ("Photos"), "videos" ("Videos"), "music" ("Music"), "folders" ("Folders").
 *   - "photos" -> one container per month, id "photos/<yyyy-MM>" (title e.g. "March 2024", default
 *     locale, from the file's last-modified date), each holding that month's image items.
 *   - "videos" -> the video items directly.
 *   - "music" -> artist containers "music/<artist>" (object.container.person.musicArtist) -> album
 *     containers "music/<artist>/<album>" (object.container.album.musicAlbum) -> audio items; from the
 *     folder layout Music/<artist>/<album>/ (the first folder named "Music", any case, at the top).
 *   - "folders" -> the folder tree: a folder is a container "folder/<relative path>"
 *     (object.container.storageFolder); the files in it are items.
 *   Ids that a real MediaHome also uses and this stand-in does not offer: "movies", "tvshows",
 *   "slideshows", "photosvideos", "faces", "places".
 * As a third-party server (any other model name): root "0" holds the folder's tree as it is, with the
 *   same "folder/<relative path>" containers (object.container.storageFolder) and items.
 * Items: id "item/<relative path>"; res http://127.0.0.1:<port>/media/<relative path> (path segments
 *   URL-encoded), protocolInfo http-get:*:<mime>:*, the MIME type from the extension; images get
 *   upnp:albumArtURI = their own URL. Relative paths are "/" separated, from the served folder.
 *   Only image, audio and video files are offered.
 */
public class StubMediaServer {
}
