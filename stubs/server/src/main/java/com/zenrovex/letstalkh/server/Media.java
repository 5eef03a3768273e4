/*
 * Serves the media routes of the local server, keeping asset records in the shared Store maps and
 * the bytes as files under the data folder's media and uploads directories. A multipart upload is
 * parsed into byte offsets. It checks the user_id part against the caller, returns the earlier
 * receipt for a repeated X-Upload-ID, checks the optional digest, then writes the file and records
 * the Asset. A resumable upload needs a PUT first, since PATCH and POST answer 404 for an unknown
 * id. PUT creates or resets an Upload keyed "userId/uploadId" with an empty .part file. PATCH
 * appends only at the current offset. POST rehashes the whole file, moves it into the media folder
 * and keeps the Asset in u.finished, so a repeated POST gets the same receipt. Downloads serve one
 * byte range. Expired assets are removed when fetched or by sweep, which LocalServer's sweeper
 * calls while holding the store lock.
 */
package com.zenrovex.letstalkh.server;

import static com.zenrovex.letstalkh.server.Http.fail;
import static com.zenrovex.letstalkh.server.Http.obj;

import com.zenrovex.letstalkh.server.Store.Asset;
import com.zenrovex.letstalkh.server.Store.Upload;
import com.zenrovex.letstalkh.server.Store.User;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.Content;

/**
 * Media: multipart and resumable uploads (offsets, size and SHA-256 checked), ranged downloads, and the delete token
 * that consumes a view-once asset. The bytes are the client's ciphertext; the server never reads them.
 */
final class Media {
    static final long MAX_BYTES = 256L << 20;
    static final long MAX_CHUNK = 16L << 20;
    private static final Pattern MEDIA_URL = Pattern.compile("(https://[^/?#@]+)?/api/v1/media/" + Store.UUID_TEXT.pattern());
    private static final Pattern UPLOAD_ID = Pattern.compile("[A-Za-z0-9_.-]{1,128}");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final Store store;
    private final Path mediaDir, uploadDir;

    Media(Store store) throws IOException {
        this.store = store;
        mediaDir = Files.createDirectories(store.data.resolve("media"));
        uploadDir = Files.createDirectories(store.data.resolve("uploads"));
    }

    static boolean isMediaUrl(String url) {
        return MEDIA_URL.matcher(url).matches();
    }

    void routes(Http http) {
        http.on("POST", "/api/v1/media", this::upload);
        http.on("GET", "/api/v1/media/{id}", this::download);
        http.on("POST", "/api/v1/media/{id}/consume", this::consume);
        http.on("PUT", "/api/v1/media-uploads/{id}", this::begin);
        http.on("PATCH", "/api/v1/media-uploads/{id}", this::append);
        http.on("POST", "/api/v1/media-uploads/{id}", this::finish);
        http.on("DELETE", "/api/v1/media-uploads/{id}", this::cancel);
    }

    // ---- multipart upload

    private record Part(String name, String fileName, String type, int start, int end) {}

    private void upload(Http.Exchange x) throws Exception {
        User me = store.me(x);
        byte[] body = x.bytes();
        Map<String, Part> parts = multipart(body, x.header("Content-Type"));
        Part file = parts.get("file");
        if (file == null || file.fileName == null) throw fail(400, "missing_file", "The file part is missing");
        if (!me.id.equalsIgnoreCase(text(body, parts.get("user_id")))) throw fail(403, "forbidden", "Not your account");
        String uploadId = x.header("X-Upload-ID");
        if (uploadId != null) {
            for (Asset a : store.assets.values()) {
                if (a.ownerId.equals(me.id) && uploadId.equals(a.uploadId)) { // a retried upload
                    x.send(200, receipt(a));
                    return;
                }
            }
        }
        int length = file.end - file.start;
        String digest = x.header("X-Content-SHA256");
        if (digest != null && !digest.equalsIgnoreCase(sha256(body, file.start, length)))
            throw fail(422, "digest_mismatch", "The upload does not match its SHA-256");
        Asset a = newAsset(me, file.fileName, file.type == null ? "application/octet-stream" : file.type, length);
        a.uploadId = uploadId;
        a.purpose = x.header("X-LetsTalkh-Media-Purpose");
        a.deleteToken = x.header("X-Delete-Token");
        boolean ephemeral = "true".equalsIgnoreCase(text(body, parts.get("ephemeral")));
        String expires = text(body, parts.get("expires_at"));
        if (expires != null && !expires.isBlank()) a.expiresAt = Long.parseLong(expires.trim());
        if ((ephemeral || a.expiresAt > 0) && a.deleteToken == null) a.deleteToken = Store.randomHex(32);
        Files.write(mediaDir.resolve(a.id), java.util.Arrays.copyOfRange(body, file.start, file.end));
        store.assets.put(a.id, a);
        x.send(200, receipt(a));
    }

    private Asset newAsset(User owner, String fileName, String type, long size) {
        if (size > MAX_BYTES) throw fail(413, "too_large", "The file is too large");
        Asset a = new Asset();
        a.id = UUID.randomUUID().toString();
        a.ownerId = owner.id;
        a.fileName = fileName.length() > 255 ? fileName.substring(0, 255) : fileName;
        a.mimeType = type;
        a.size = size;
        return a;
    }

    private static Map<String, Object> receipt(Asset a) {
        return obj("asset_id", a.id, "url", "/api/v1/media/" + a.id, "file_name", a.fileName, "mime_type", a.mimeType,
                "size_bytes", a.size, "delete_token", a.deleteToken);
    }

    private static String text(byte[] body, Part part) {
        return part == null ? null : new String(body, part.start, part.end - part.start, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body, by name, as offsets into the body. */
    private static Map<String, Part> multipart(byte[] body, String header) {
        String contentType = header == null ? "" : header;
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !b.find()) throw fail(400, "bad_request", "Expected multipart/form-data");
        byte[] delimiter = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new LinkedHashMap<>();
        // the first delimiter has no CRLF before it
        int pos = indexOf(body, java.util.Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        if (pos != 0) throw fail(400, "bad_request", "Malformed multipart body");
        pos = delimiter.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) throw fail(400, "bad_request", "Malformed multipart body");
            String headers = new String(body, pos + 2, headersEnd - pos - 2, StandardCharsets.UTF_8);
            String name = headerParam(headers, "name"), file = headerParam(headers, "filename");
            Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
            if (name != null) parts.put(name, new Part(name, file, type.find() ? type.group(1) : null, headersEnd + 4, next));
            pos = next + delimiter.length;
        }
        return parts;
    }

    private static String headerParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[;\\s]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String sha256(byte[] data, int offset, int length) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data, offset, length);
        return HexFormat.of().formatHex(digest.digest());
    }

    // ---- resumable upload: PUT describes, PATCH appends at Upload-Offset, POST finishes with the digest, DELETE cancels

    private Upload upload(Http.Exchange x, User me, boolean required) {
        String id = x.param("id");
        if (!UPLOAD_ID.matcher(id).matches()) throw fail(400, "invalid_id", "Invalid upload id");
        Upload u = store.uploads.get(me.id + "/" + id);
        if (u == null && required) throw fail(404, "not_found", "No such upload");
        return u;
    }

    private void begin(Http.Exchange x) throws IOException {
        User me = store.me(x);
        Upload u = upload(x, me, false);
        var body = x.json();
        String name = Http.Exchange.need(body, "name"), sha = Http.Exchange.need(body, "sha256").toLowerCase();
        long size = body.get("size").getAsLong();
        if (!Store.HEX64.matcher(sha).matches()) throw fail(400, "invalid_digest", "sha256 must be 64 hex characters");
        if (size < 0) throw fail(400, "invalid_size", "Invalid size");
        if (size > MAX_BYTES) throw fail(413, "too_large", "The file is too large");
        if (u == null || u.size != size || !u.sha256.equals(sha)) { // new, or a different file under the same id
            if (u != null) Files.deleteIfExists(u.file);
            u = new Upload();
            u.file = uploadDir.resolve(UUID.randomUUID() + ".part");
            Files.write(u.file, new byte[0]);
            store.uploads.put(me.id + "/" + x.param("id"), u);
        }
        u.name = name;
        u.size = size;
        u.sha256 = sha;
        x.response.getHeaders().put("Upload-Offset", Long.toString(u.offset));
        x.empty(204);
    }

    private void append(Http.Exchange x) throws IOException {
        User me = store.me(x);
        Upload u = upload(x, me, true);
        if (u.finished != null) throw fail(409, "finished", "This upload is already finished");
        long offset = Long.parseLong(x.header("Upload-Offset"));
        byte[] chunk = x.bytes();
        if (offset != u.offset) {
            x.response.getHeaders().put("Upload-Offset", Long.toString(u.offset));
            throw fail(409, "offset_mismatch", "The upload is at offset " + u.offset);
        }
        if (chunk.length > MAX_CHUNK || offset + chunk.length > u.size) throw fail(413, "too_large", "The block is too large");
        Files.write(u.file, chunk, StandardOpenOption.APPEND);
        u.offset += chunk.length;
        x.response.getHeaders().put("Upload-Offset", Long.toString(u.offset));
        x.empty(204);
    }

    private void finish(Http.Exchange x) throws Exception {
        User me = store.me(x);
        Upload u = upload(x, me, true);
        if (u.finished != null) { // a retried finish
            x.send(200, receipt(u.finished));
            return;
        }
        String digest = x.header("X-Content-SHA256");
        if (digest == null) throw fail(400, "missing_digest", "X-Content-SHA256 is required");
        if (u.offset != u.size) throw fail(409, "incomplete", "The upload holds " + u.offset + " of " + u.size + " bytes");
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(u.file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) sha.update(buffer, 0, n);
        }
        String actual = HexFormat.of().formatHex(sha.digest());
        if (!digest.equalsIgnoreCase(u.sha256) || !actual.equals(u.sha256))
            throw fail(422, "digest_mismatch", "The upload does not match its SHA-256");
        Asset a = newAsset(me, u.name, "application/octet-stream", u.size);
        a.uploadId = x.param("id");
        Files.move(u.file, mediaDir.resolve(a.id), StandardCopyOption.REPLACE_EXISTING);
        store.assets.put(a.id, a);
        u.finished = a;
        x.send(200, receipt(a));
    }

    private void cancel(Http.Exchange x) throws IOException {
        User me = store.me(x);
        Upload u = upload(x, me, false);
        if (u != null) {
            if (u.finished == null) Files.deleteIfExists(u.file);
            store.uploads.remove(me.id + "/" + x.param("id"));
        }
        x.empty(204);
    }

    // ---- download and consume

    private void download(Http.Exchange x) throws IOException {
        store.me(x);
        Asset a = store.assets.get(x.param("id"));
        if (a == null) throw fail(404, "not_found", "No such media");
        if (a.expiresAt > 0 && a.expiresAt < System.currentTimeMillis()) {
            delete(a);
            throw fail(410, "expired", "This media has expired");
        }
        long start = 0, end = a.size - 1;
        int status = 200;
        String range = x.header("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) { // the last n bytes
                    start = Math.max(0, a.size - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
                }
                if (start >= a.size || start > end) {
                    x.response.getHeaders().put(HttpHeader.CONTENT_RANGE, "bytes */" + a.size);
                    throw fail(416, "range_not_satisfiable", "The range is outside the file");
                }
                status = 206;
                x.response.getHeaders().put(HttpHeader.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + a.size);
            }
        }
        x.response.setStatus(status);
        x.response.getHeaders().put(HttpHeader.ACCEPT_RANGES, "bytes");
        x.response.getHeaders().put(HttpHeader.CONTENT_TYPE, a.mimeType);
        x.response.getHeaders().put(HttpHeader.CONTENT_LENGTH, end - start + 1);
        Content.copy(Content.Source.from(mediaDir.resolve(a.id), start, end - start + 1), x.response, x.takeOver());
    }

    private void consume(Http.Exchange x) throws IOException {
        store.me(x);
        Asset a = store.assets.get(x.param("id"));
        if (a == null) throw fail(404, "not_found", "No such media");
        String token = Http.Exchange.str(x.json(), "delete_token");
        if (a.deleteToken == null || token == null || !a.deleteToken.equals(token))
            throw fail(403, "invalid_delete_token", "The delete token does not match");
        delete(a);
        x.empty(204);
    }

    private void delete(Asset a) throws IOException {
        store.assets.remove(a.id);
        Files.deleteIfExists(mediaDir.resolve(a.id));
    }

    /** Drops assets past their expiry (run now and then). */
    void sweep() throws IOException {
        long now = System.currentTimeMillis();
        for (Iterator<Asset> it = store.assets.values().iterator(); it.hasNext(); ) {
            Asset a = it.next();
            if (a.expiresAt > 0 && a.expiresAt < now) {
                it.remove();
                Files.deleteIfExists(mediaDir.resolve(a.id));
            }
        }
    }
}
