/*
 * Part of the replacement server (stubs/server): the outside addresses the app uses besides its
 * own API, served here: an S3-style object store (PUT / GET / DELETE, path-style
 * /<bucket>/<key>), the default avatar, and a Kickbox-style e-mail check (/v2/verify).
 */
package com.solrelix.highthere.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Keeps uploaded objects in State as a map keyed "bucket/key" and answers only PUT, GET and DELETE
 * for each bucket, so unlike Amazon S3 there is no listing, multipart upload or Range read, and a
 * GET needs no credentials.
 */
class MediaApi {

    /** The buckets the app names. */
    static final String[] BUCKETS = {"sample-media-bucket", "media-assets-bucket"};

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    static void register(ReplacementServer server) {
        for (String bucket : BUCKETS) {
            server.route("PUT", "/" + bucket + "/{key*}", request -> put(request, bucket));
            server.route("GET", "/" + bucket + "/{key*}", request -> get(request, bucket));
            server.route("DELETE", "/" + bucket + "/{key*}", request -> {
                checkCredentials(request);
                synchronized (request.state()) {
                    request.state().objects.remove(bucket + "/" + request.path("key"));
                }
                return new ReplacementServer.Reply(204, null, new byte[0], null);
            });
        }

        server.route("GET", State.NO_PICTURE, request ->
                new ReplacementServer.Reply(200, null, avatar(), "image/png"));

        // Deliverable when the address is well formed and its domain is not a reserved one.
        server.route("GET", "/v2/verify", request -> {
            String email = request.param("email");
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("success", true);
            answer.put("email", email);
            String domain = email == null ? "" : email.substring(email.indexOf('@') + 1).toLowerCase();
            boolean wellFormed = email != null && EMAIL.matcher(email).matches();
            boolean reserved = domain.endsWith(".invalid") || domain.endsWith(".test") || domain.equals("example.com");
            answer.put("result", wellFormed && !reserved ? "deliverable" : "undeliverable");
            answer.put("reason", !wellFormed ? "invalid_email" : reserved ? "invalid_domain" : "accepted_email");
            return answer;
        });
    }

    private static Object put(ReplacementServer.Request request, String bucket) throws Exception {
        checkCredentials(request);
        byte[] data = request.body();
        String sha = request.header("x-amz-content-sha256");
        if ((sha != null && sha.startsWith("STREAMING-")) || String.valueOf(request.header("Content-Encoding")).contains("aws-chunked")) {
            data = unchunk(data);
        }
        State.StoredObject object = new State.StoredObject();
        object.data = data;
        object.contentType = request.header("Content-Type");
        synchronized (request.state()) {
            request.state().objects.put(bucket + "/" + request.path("key"), object);
        }
        ReplacementServer.Reply reply = new ReplacementServer.Reply(200, null, new byte[0], null);
        reply.headers.put("ETag", "\"" + md5(data) + "\"");
        return reply;
    }

    private static Object get(ReplacementServer.Request request, String bucket) throws Exception {
        State.StoredObject object;
        synchronized (request.state()) {
            object = request.state().objects.get(bucket + "/" + request.path("key"));
        }
        if (object == null) {
            return s3Error(404, "NoSuchKey", "The specified key does not exist.");
        }
        ReplacementServer.Reply reply = new ReplacementServer.Reply(200, null, object.data,
                object.contentType != null ? object.contentType : "application/octet-stream");
        reply.headers.put("ETag", "\"" + md5(object.data) + "\"");
        return reply;
    }

    /** Writes are signed with the access key GET /v1/aws handed out. */
    private static void checkCredentials(ReplacementServer.Request request) throws Exception {
        String auth = request.header("Authorization");
        // Amazon S3 verifies the request signature, but here any Authorization header that merely
        // contains the access key passes; a refusal comes as 403 with a JSON body rather than S3's
        // XML Error document.
        if (auth == null || !auth.contains(State.AWS_KEY)) {
            throw new ReplacementServer.HttpError(403, "InvalidAccessKeyId");
        }
    }

    private static ReplacementServer.Reply s3Error(int status, String code, String message) {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>";
        return new ReplacementServer.Reply(status, null, xml.getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=…\r\n<data>\r\n" … "0;…\r\n\r\n". */
    static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            // The chunk-signature part after ';' is skipped and never checked, unlike S3, which
            // verifies each chunk's signature.
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] avatar() throws Exception {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xE0E0E0));
        g.fillRect(0, 0, 96, 96);
        g.setColor(new Color(0x9E9E9E));
        g.fillOval(24, 12, 48, 48);
        g.fillOval(8, 60, 80, 72);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
