// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

/**
 * The backend stand-in's routes for settings, account and password: the school's WeChat service
 * and its binding codes, About's agreement and version pages, changing the password, binding a
 * phone and recovering the password by SMS code. The SMS codes it "sends" are kept in the state
 * under sms_codes, by user_id.
 */
final class SettingRoutes {
    /** Seconds an auth code for the WeChat service stays valid. */
    static final int AUTH_CODE_SECONDS = 60;
    private static final Random random = new Random();

    private SettingRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("setting-data.json");

        backend.route("confInfo", "getQRCode", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject service = backend.state.getAsJsonObject("wx_services").getAsJsonObject(user.get("school").getAsString());
                if (service == null) {
                    throw new BackendServer.Failure(80020, "学校未开通服务号");
                }
                JsonObject data = service.deepCopy();
                data.addProperty("qrcode", backend.url() + service.get("qrcode").getAsString());
                data.addProperty("is_bind", bound(backend, user) ? 1 : 0);
                return data;
            }
        });
        backend.route("confInfo", "useAuthCode", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                // the code shown before is used up; a new one replaces it
                JsonObject user = Routes.session(backend, request);
                String code = digits(6);
                backend.state.getAsJsonObject("auth_codes").addProperty(user.get("user_id").getAsString(), code);
                JsonObject data = new JsonObject();
                data.addProperty("rcode", code);
                data.addProperty("time", AUTH_CODE_SECONDS);
                return data;
            }
        });
        backend.route("confInfo", "unbindService", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                if (!bound(backend, user)) {
                    throw new BackendServer.Failure(80021, "未绑定服务号");
                }
                backend.state.getAsJsonObject("wx_bound").addProperty(user.get("user_id").getAsString(), 0);
                return new JsonObject();
            }
        });

        // About's pages, for a school's domain or the app's own name ("he" in an app built without
        // a domain): the service agreement, and the notes of the current release
        backend.page("/agreements/", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) {
                return BackendServer.html(owner(backend, request));
            }
        });
        backend.page("/versions/", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) {
                JsonObject release = backend.state.getAsJsonObject("release");
                return BackendServer.html(owner(backend, request), release.get("version").getAsString(),
                        release.get("msg").getAsString());
            }
        });

        backend.route("orginfo", "setUserPassInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                if (!user.get("password").getAsString().equals(request.secret("oldPass"))) {
                    throw new BackendServer.Failure(80011, "原密码错误");
                }
                user.addProperty("password", request.secret("newPass"));
                return new JsonObject();
            }
        });

        // binding a phone: the password, then the code sent to the phone
        backend.route("user", "bindPhoneNumber", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                if (!user.get("password").getAsString().equals(request.secret("password"))) {
                    throw new BackendServer.Failure(80011, "密码错误");
                }
                String phone = request.require("verify_phone");
                phoneFree(backend, user, phone);
                sendCode(backend, user, phone);
                return new JsonObject();
            }
        });
        backend.route("user", "checkVerifyCode", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                user.addProperty("verify_phone", useCode(backend, user, request.require("code")));
                user.addProperty("verify_phone_flag", 1);
                return new JsonObject();
            }
        });

        // password recovery: the account, then its bound phone or the ID card and a phone, then
        // the code sent to that phone with the new password
        backend.route("user", "checkStudentNumber", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.account(backend, request);
                JsonObject info = new JsonObject();
                for (String key : new String[]{"user_id", "student_number", "name", "celphone", "verify_phone"}) {
                    info.add(key, user.get(key));
                }
                info.add("card_number", backend.state.getAsJsonObject("card_numbers").get(user.get("user_id").getAsString()));
                JsonObject data = new JsonObject();
                data.add("user_info", info);
                return data;
            }
        });
        backend.route("user", "checkCardStudentNumber", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.account(backend, request);
                JsonElement card = backend.state.getAsJsonObject("card_numbers").get(user.get("user_id").getAsString());
                if (card == null || !card.getAsString().equalsIgnoreCase(request.get("card_number"))) {
                    throw new BackendServer.Failure(80004, "身份信息有误");
                }
                String phone = request.require("phone");
                phoneFree(backend, user, phone);
                sendCode(backend, user, phone);
                return new JsonObject();
            }
        });
        backend.route("user", "sendPhoneVerifyCode", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.account(backend, request);
                String phone = request.get("phone");
                JsonObject sent = backend.state.getAsJsonObject("sms_codes").getAsJsonObject(user.get("user_id").getAsString());
                // a code goes only to the bound phone, or again to the phone the ID card check accepted
                if (phone.isEmpty() || !(phone.equals(user.get("verify_phone").getAsString())
                        || sent != null && phone.equals(sent.get("phone").getAsString()))) {
                    throw new BackendServer.Failure(80001, "验证手机不存在");
                }
                sendCode(backend, user, phone);
                return new JsonObject();
            }
        });
        backend.route("user", "checkVerifyCodeAndSavePassword", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.account(backend, request);
                String password = request.secret("password");
                useCode(backend, user, request.require("code"));
                user.addProperty("password", password);
                user.addProperty("failures", 0);
                return new JsonObject();
            }
        });
    }

    /** Whose page the path names: the school with that domain, else the name as given. */
    private static String owner(BackendServer backend, BackendServer.Request request) {
        String name = request.path.substring(request.path.lastIndexOf('/') + 1);
        JsonObject school = backend.find("schools", "domain", name);
        return school == null ? name : school.get("name").getAsString();
    }

    private static boolean bound(BackendServer backend, JsonObject user) {
        JsonElement flag = backend.state.getAsJsonObject("wx_bound").get(user.get("user_id").getAsString());
        return flag != null && flag.getAsInt() == 1;
    }

    /** Refuses a phone another user of the school has bound. */
    private static void phoneFree(BackendServer backend, JsonObject user, String phone) throws BackendServer.Failure {
        for (JsonElement element : backend.array("users")) {
            JsonObject other = element.getAsJsonObject();
            if (other != user && phone.equals(other.get("verify_phone").getAsString())
                    && other.get("school").equals(user.get("school"))) {
                throw new BackendServer.Failure(80016, "该手机号已被绑定");
            }
        }
    }

    /** "Sends" a new code to the phone: it is kept for the user until used. */
    private static void sendCode(BackendServer backend, JsonObject user, String phone) {
        JsonObject sent = new JsonObject();
        sent.addProperty("phone", phone);
        sent.addProperty("code", digits(6));
        backend.state.getAsJsonObject("sms_codes").add(user.get("user_id").getAsString(), sent);
    }

    /** Checks the code sent to the user and uses it up; returns the phone it was sent to. */
    private static String useCode(BackendServer backend, JsonObject user, String code) throws BackendServer.Failure {
        JsonObject codes = backend.state.getAsJsonObject("sms_codes");
        JsonObject sent = codes.getAsJsonObject(user.get("user_id").getAsString());
        if (sent == null || !sent.get("code").getAsString().equals(code)) {
            throw new BackendServer.Failure(80009, "验证码错误");
        }
        codes.remove(user.get("user_id").getAsString());
        return sent.get("phone").getAsString();
    }

    private static String digits(int count) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < count; i++) {
            code.append(random.nextInt(10));
        }
        return code.toString();
    }
}
