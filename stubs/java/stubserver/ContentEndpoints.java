package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's content host: the UI config archive (R.string.uiUpdateUrl), zipped on each request
 * from the folder content/ui of the data (ui.json and the images under Android/drawable*). The
 * rest of the content (productConfig.json, feeds, the audio stream, the terms, privacy, web and
 * twitter pages) is plain files under content/, which StubServer serves at their own paths.
 */
final class ContentEndpoints {
    private ContentEndpoints() {
    }

    static void register(StubServer server) {
        server.on("/content/ui.zip", exchange -> {
            File folder = new File(server.data, "content/ui");
            if (!new File(folder, "ui.json").isFile()) {
                StubServer.reply(exchange, 404, "text/plain", "no ui.json".getBytes(StandardCharsets.UTF_8));
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                addFolder(zip, folder, "");
            }
            StubServer.reply(exchange, 200, "application/zip", bytes.toByteArray());
        });
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                addFolder(zip, file, prefix + file.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
