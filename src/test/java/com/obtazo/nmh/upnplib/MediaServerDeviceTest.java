package com.obtazo.nmh.upnplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import mediaserver.StubMediaServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaServerDeviceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String description(String urlBase, String modelName, String services) {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" + urlBase + "<device>"
                + "<friendlyName>Den PC</friendlyName><modelName>" + modelName + "</modelName><modelNumber>1.5</modelNumber>"
                + "<UDN>uuid:1</UDN><serviceList>" + services + "</serviceList><deviceList><device>"
                + "<friendlyName>Inner</friendlyName><UDN>uuid:2</UDN></device></deviceList></device></root>";
    }

    private static String service(String type, String controlUrl) {
        return "<service><serviceType>urn:schemas-upnp-org:service:" + type + ":1</serviceType>"
                + "<controlURL>" + controlUrl + "</controlURL></service>";
    }

    @Test
    public void descriptionGivesTheServerAndItsContentDirectory() throws Exception {
        MediaServerDevice home = MediaServerDevice.fromDescription(description("", "MediaHome",
                service("ConnectionManager", "/cm") + service("ContentDirectory", "cds/control")),
                "http://127.0.0.1:9/dev/desc.xml");
        assertEquals("uuid:1", home.getId());
        assertEquals("Den PC", home.getName());
        assertEquals("1.5", home.getModelNumber());
        assertFalse(DeviceManager.isThirdPartyMediaServer(home));

        assertTrue(DeviceManager.isThirdPartyMediaServer(MediaServerDevice.fromDescription(description("", "NAS Media",
                service("ContentDirectory", "/cds")), "http://127.0.0.1:9/desc.xml")));
        assertNull(MediaServerDevice.fromDescription(description("", "Renderer",
                service("AVTransport", "/avt")), "http://127.0.0.1:9/desc.xml"));
    }

    @Test
    public void didlLiteGivesContainersAndMediaItems() throws Exception {
        List<MediaItem> items = DidlLite.parse("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
                + "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<container id=\"music/A\" parentID=\"music\" childCount=\"3\"><dc:title>A</dc:title>"
                + "<upnp:class>object.container.person.musicArtist</upnp:class></container>"
                + "<item id=\"p\" parentID=\"x\"><dc:title>Beach</dc:title><upnp:class>object.item.imageItem.photo</upnp:class>"
                + "<dc:date>2024-03-05T10:00:00</dc:date><upnp:albumArtURI>http://h/t.jpg</upnp:albumArtURI>"
                + "<res protocolInfo=\"http-get:*:image/jpeg:*\" resolution=\"640x480\">http://h/p.jpg</res>"
                + "<res protocolInfo=\"http-get:*:image/png:*\">http://h/small.png</res></item>"
                + "<item id=\"s\"><dc:title>Song</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<upnp:artist>Band</upnp:artist><upnp:album>First</upnp:album><upnp:genre>Rock</upnp:genre>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"1:02:03.600\">http://h/s.mp3</res></item>"
                + "<item id=\"v\"><dc:title>Clip</dc:title><upnp:class>object.item.videoItem</upnp:class>"
                + "<res protocolInfo=\"http-get:*:video/mp4:*\">http://h/v.mp4</res></item>"
                + "<item id=\"n\"><dc:title>No res</dc:title><upnp:class>object.item.videoItem.movie</upnp:class></item>"
                + "<item id=\"t\"><dc:title>Notes</dc:title><upnp:class>object.item.textItem</upnp:class></item>"
                + "</DIDL-Lite>");
        assertEquals(5, items.size());
        MediaItem artist = items.get(0);
        assertEquals(ItemType.Container, artist.type);
        assertEquals("object.container.person.musicArtist", artist.clazz);
        assertEquals(3, artist.count);

        MediaItem photo = items.get(1);
        assertEquals(ItemType.ImageItem, photo.type);
        assertEquals("http://h/p.jpg", photo.mediaUrl);
        assertEquals("image/jpeg", photo.mimeType);
        assertEquals(640, photo.width);
        assertEquals(480, photo.height);
        assertEquals("http://h/t.jpg", photo.thumbnailUrl);
        assertEquals("2024-03-05", photo.date);
        assertEquals("March 2024", photo.monthAndYear);

        MediaItem song = items.get(2);
        assertEquals(ItemType.AudioItem, song.type);
        assertEquals("1:02:03", song.duration);
        assertEquals("Band / First / Rock", song.artist + " / " + song.album + " / " + song.genre);

        assertEquals(ItemType.VideoItem, items.get(3).type);
        assertNull(items.get(3).duration);
        MediaItem noRes = items.get(4);
        assertEquals("No res", noRes.title);
        assertNull(noRes.mediaUrl);
        assertNull(noRes.mimeType);
    }

    @Test
    public void browseAsksTheServerForAContainersChildren() throws Exception {
        File pics = tmp.newFolder("Pics");
        Files.write(new File(pics, "a b.jpg").toPath(), new byte[] {1, 2, 3});
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        StubMediaServer server = new StubMediaServer(tmp.getRoot(), port, "NAS", "NAS Media", "7");
        server.start();
        try {
            String location = "http://127.0.0.1:" + port + "/description.xml";
            MediaServerDevice nas = MediaServerDevice.fromDescription(MediaServerDevice.httpGet(location), location);
            List<MediaItem> root = nas.browse("0");
            assertEquals(1, root.size());
            assertEquals("Pics", root.get(0).title);
            assertEquals(1, root.get(0).count);
            MediaItem picture = nas.browse(root.get(0).id).get(0);
            assertEquals("a b", picture.title);
            assertEquals("image/jpeg", picture.mimeType);
            assertEquals(3, MediaServerDevice.httpGet(picture.mediaUrl).length());
            // a control URL relative to URLBase, not to the description's location
            assertEquals(1, MediaServerDevice.fromDescription(description("<URLBase>http://127.0.0.1:" + port + "/</URLBase>",
                    "NAS Media", service("ContentDirectory", "ContentDirectory/control")), "http://127.0.0.1:9/d/x.xml")
                    .browse("0").size());
            try {
                nas.browse("nothing/here");
                fail();
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains("HTTP 500"));
            }
        } finally {
            server.stop();
        }
    }
}
