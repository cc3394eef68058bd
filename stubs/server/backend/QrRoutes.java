// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.UUID;

/**
 * The backend stand-in's routes for QR codes, QR login and the campus card. A web login waits
 * (web_logins) until the app scans it, then the scanning user confirms or cancels it; a campus
 * card link (qr_short_links) names its user for five minutes; other scanned links open a page
 * when the school lists them (qr_links).
 */
final class QrRoutes {
    /** How long a campus card link resolves to its user, in seconds. */
    static final long CARD_LINK_SECONDS = 300;

    private QrRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("qr-data.json");

        backend.route("QRCode", "getScanStatus", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject login = webLogin(backend, request, user);
                login.addProperty("state", "scanned");
                login.add("user_id", user.get("user_id"));
                return new JsonObject();
            }
        });
        backend.route("QRCode", "setWebScanStatus", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject login = webLogin(backend, request, user);
                if (!"scanned".equals(login.get("state").getAsString())) {
                    throw new BackendServer.Failure(8022, "请重新扫描二维码");
                }
                String type = request.require("type");
                if (!type.equals("login") && !type.equals("cancel")) {
                    throw new BackendServer.Failure(1, "参数错误 type");
                }
                login.addProperty("state", type.equals("login") ? "confirmed" : "cancelled");
                return new JsonObject();
            }
        });
        backend.route("QRCode", "getTimeLimitedStr", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                String userId = Routes.session(backend, request).get("user_id").getAsString();
                // a fresh link replaces the user's earlier one
                for (Iterator<JsonElement> it = backend.array("qr_short_links").iterator(); it.hasNext(); ) {
                    if (it.next().getAsJsonObject().get("user_id").getAsString().equals(userId)) {
                        it.remove();
                    }
                }
                JsonObject link = new JsonObject();
                link.addProperty("short_url", UUID.randomUUID().toString().replace("-", "").substring(0, 10));
                link.addProperty("expire_time", System.currentTimeMillis() / 1000 + CARD_LINK_SECONDS);
                link.addProperty("user_id", userId);
                backend.array("qr_short_links").add(link);
                JsonObject data = link.deepCopy();
                data.remove("user_id");
                return data;
            }
        });
        backend.route("QRCode", "getIsTimeLimitedStrOk", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request);
                JsonObject link = backend.find("qr_short_links", "short_url", request.require("short_url"));
                if (link == null) {
                    throw new BackendServer.Failure(8021, "二维码无效");
                }
                if (link.get("expire_time").getAsLong() < System.currentTimeMillis() / 1000) {
                    throw new BackendServer.Failure(8023, "二维码已过期，请刷新后重新扫描");
                }
                JsonObject retData = new JsonObject();
                retData.add("my_info", Routes.publicUser(backend.find("users", "user_id", link.get("user_id").getAsString())));
                JsonObject data = new JsonObject();
                data.add("retData", retData);
                return data;
            }
        });
        backend.route("QRCode", "getQRUrlStatus", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // code 2: a page of the school's own that the app opens; 1: a text to show as is
                String school = Routes.session(backend, request).get("school").getAsString();
                String url = request.require("url");
                JsonObject data = new JsonObject();
                data.addProperty("code", 1);
                data.addProperty("web_url", "");
                for (JsonElement element : backend.array("qr_links")) {
                    JsonObject link = element.getAsJsonObject();
                    if (link.get("school").getAsString().equals(school) && url.startsWith(link.get("url").getAsString())) {
                        data.addProperty("code", 2);
                        data.add("web_url", link.get("web_url"));
                    }
                }
                return data;
            }
        });
    }

    /**
     * The waiting or scanned web login the request's qrcode names: 8020 when there is none or it
     * has expired, 8022 when it was used or another user scanned it.
     */
    private static JsonObject webLogin(BackendServer backend, BackendServer.Request request, JsonObject user)
            throws BackendServer.Failure {
        JsonObject login = backend.find("web_logins", "qrcode", request.require("qrcode"));
        if (login == null || "expired".equals(login.get("state").getAsString())) {
            throw new BackendServer.Failure(8020, "二维码已失效");
        }
        String state = login.get("state").getAsString();
        if (!state.equals("waiting") && !(state.equals("scanned")
                && login.get("user_id").getAsString().equals(user.get("user_id").getAsString()))) {
            throw new BackendServer.Failure(8022, "二维码已被使用");
        }
        return login;
    }
}
