// Part of the backend stand-in: a small server written for this project in place of the school backend.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Map;

/**
 * The backend stand-in's routes for contacts, the org tree, custom groups and classes. The org
 * tree ("orgs") names its members by user_id, from the shared users or this module's "people";
 * custom groups are kept per owner in "custom_groups".
 */
final class ContactRoutes {

    private ContactRoutes() {
    }

    static void register(final BackendServer backend) {
        backend.data("contact-data.json");

        // the org tree: the school's top orgs and the user's own, or one org's children and members
        BackendServer.Route orgInfo = new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String parent = request.require("parent_id");
                JsonObject data = new JsonObject();
                JsonArray orgs = new JsonArray();
                JsonArray users = new JsonArray();
                if (parent.equals("-1")) {
                    JsonArray mine = new JsonArray();
                    for (JsonElement element : backend.array("orgs")) {
                        JsonObject org = element.getAsJsonObject();
                        if (org.get("school").equals(user.get("school")) && org.get("parent_id").getAsString().equals("0")) {
                            orgs.add(org(backend, org));
                        }
                        if (org.getAsJsonArray("members").contains(user.get("user_id"))) {
                            mine.add(org(backend, org));
                        }
                    }
                    data.add("my_org", mine);
                    data.addProperty("auth_type", 1);
                } else {
                    JsonObject parentOrg = schoolOrg(backend, user, parent);
                    for (JsonElement element : backend.array("orgs")) {
                        if (element.getAsJsonObject().get("parent_id").getAsString().equals(parent)) {
                            orgs.add(org(backend, element.getAsJsonObject()));
                        }
                    }
                    for (JsonElement id : parentOrg.getAsJsonArray("members")) {
                        JsonObject member = person(backend, id.getAsString());
                        member.addProperty("org_name", parentOrg.get("name").getAsString());
                        users.add(member);
                    }
                    data.addProperty("auth_type", request.get("auth_type").isEmpty() ? 1 : Integer.parseInt(request.get("auth_type")));
                }
                data.add("org", orgs);
                data.add("user", users);
                data.addProperty("orgCount", orgs.size());
                data.addProperty("userCount", users.size());
                data.addProperty("empty", orgs.size() + users.size() == 0 ? 1 : 0);
                return data;
            }
        };
        backend.route("orginfo", "getOrgInfo", orgInfo);

        // an org's children and members when the picker drills down (in an authority, a group or
        // the default org); a label that names an identity keeps only the members of it
        backend.route("authority", "getAuthorityOrgInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject parent = schoolOrg(backend, user, request.require("parent_id"));
                String label = request.get("recv_user_lable");
                boolean byIdentity = Arrays.asList("teacher", "student", "parent").contains(label);
                JsonArray orgs = new JsonArray();
                for (JsonElement element : backend.array("orgs")) {
                    if (element.getAsJsonObject().get("parent_id").equals(parent.get("organization_id"))) {
                        JsonObject org = org(backend, element.getAsJsonObject());
                        if (byIdentity) {
                            org.addProperty("recv_user_lable", label);
                        }
                        orgs.add(org);
                    }
                }
                JsonArray users = new JsonArray();
                for (JsonElement id : parent.getAsJsonArray("members")) {
                    JsonObject member = person(backend, id.getAsString());
                    if (!byIdentity || member.get("identity").getAsString().equals(label)) {
                        member.addProperty("org_name", parent.get("name").getAsString());
                        users.add(member);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("org", orgs);
                data.add("user", users);
                data.addProperty("orgCount", orgs.size());
                data.addProperty("userCount", users.size());
                data.addProperty("empty", orgs.size() + users.size() == 0 ? 1 : 0);
                return data;
            }
        });

        // people of the user's school whose name or number holds the keyword, a page at a time
        BackendServer.Route search = new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String keyword = request.get("search");
                int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
                int limit = request.get("limit").isEmpty() ? 100 : Integer.parseInt(request.get("limit"));
                JsonArray found = new JsonArray();
                for (JsonElement element : backend.array("orgs")) {
                    JsonObject org = element.getAsJsonObject();
                    for (JsonElement id : org.get("school").equals(user.get("school")) ? org.getAsJsonArray("members") : new JsonArray()) {
                        JsonObject member = person(backend, id.getAsString());
                        boolean seen = false;
                        for (JsonElement earlier : found) {
                            seen |= earlier.getAsJsonObject().get("user_id").equals(member.get("user_id"));
                        }
                        if (!seen && !keyword.isEmpty() && (member.get("name").getAsString().contains(keyword)
                                || member.get("student_number").getAsString().contains(keyword))) {
                            member.addProperty("org_name", org.get("name").getAsString());
                            found.add(member);
                        }
                    }
                }
                JsonArray page = new JsonArray();
                for (int i = offset; i < found.size() && i < offset + limit; i++) {
                    page.add(found.get(i));
                }
                JsonObject data = new JsonObject();
                data.add("user", page);
                data.add("org", new JsonArray());
                data.addProperty("userCount", found.size());
                data.addProperty("offset", offset);
                data.addProperty("empty", page.size() == 0 ? 1 : 0);
                return data;
            }
        };
        backend.route("orginfo", "searchUsrOrOrgInfo", search);
        backend.route("authority", "searchAuthorityInfo", search);

        // custom receiver groups, each kept with its owner
        backend.route("orginfo", "getCustomGroupList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray groups = new JsonArray();
                for (JsonElement element : backend.array("custom_groups")) {
                    if (element.getAsJsonObject().get("owner").equals(user.get("user_id"))) {
                        groups.add(groupInfo(element.getAsJsonObject()));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("group_info", groups);
                return data;
            }
        });
        backend.route("authority", "setCustomAuthorityGroupInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String name = request.require("group_name");
                int last = 0;
                for (JsonElement element : backend.array("custom_groups")) {
                    JsonObject group = element.getAsJsonObject();
                    last = Math.max(last, group.get("group_id").getAsInt());
                    if (group.get("owner").equals(user.get("user_id")) && plain(group.get("group_name").getAsString()).equals(plain(name))) {
                        throw new BackendServer.Failure(100361, "组名已存在");
                    }
                }
                JsonObject group = new JsonObject();
                group.addProperty("group_id", String.valueOf(last + 1));
                group.addProperty("group_name", name);
                group.add("owner", user.get("user_id"));
                group.add("org", new JsonArray());
                group.add("user", new JsonArray());
                addMembers(group, request.require("group_num"));
                backend.array("custom_groups").add(group);
                return groupInfo(group);
            }
        });
        backend.route("authority", "optCustomAuthorityGroupInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject group = ownGroup(backend, request);
                String type = request.require("type");
                if (type.equals("1")) {
                    JsonObject gone = JsonParser.parseString(request.require("group_num")).getAsJsonObject();
                    for (JsonElement org : array(gone, "org")) {
                        group.getAsJsonArray("org").remove(org.getAsJsonObject().get("org"));
                    }
                    for (JsonElement id : array(gone, "user")) {
                        group.getAsJsonArray("user").remove(id);
                    }
                } else if (type.equals("2")) {
                    addMembers(group, request.require("group_num"));
                } else {
                    String name = request.require("group_name");
                    for (JsonElement element : backend.array("custom_groups")) {
                        JsonObject other = element.getAsJsonObject();
                        if (other != group && other.get("owner").equals(group.get("owner"))
                                && plain(other.get("group_name").getAsString()).equals(plain(name))) {
                            throw new BackendServer.Failure(100361, "组名已存在");
                        }
                    }
                    group.addProperty("group_name", name);
                }
                return new JsonObject();
            }
        });
        backend.route("orginfo", "delCustomGroupInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                backend.array("custom_groups").remove(ownGroup(backend, request));
                return new JsonObject();
            }
        });
        backend.route("authority", "getAuthCustomGroupInfoLimit", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject group = ownGroup(backend, request);
                int offset = request.get("offset").isEmpty() ? 0 : Integer.parseInt(request.get("offset"));
                int limit = request.get("limit").isEmpty() ? 100 : Integer.parseInt(request.get("limit"));
                JsonArray orgs = new JsonArray();
                for (JsonElement id : group.getAsJsonArray("org")) {
                    JsonObject org = backend.find("orgs", "organization_id", id.getAsString());
                    if (org != null && orgs.size() < limit) {
                        orgs.add(org(backend, org));
                    }
                }
                JsonArray users = new JsonArray();
                for (int i = offset; i < group.getAsJsonArray("user").size() && orgs.size() + users.size() < limit; i++) {
                    users.add(person(backend, group.getAsJsonArray("user").get(i).getAsString()));
                }
                JsonObject data = new JsonObject();
                data.add("org", orgs);
                data.add("user", users);
                data.addProperty("orgCount", group.getAsJsonArray("org").size());
                data.addProperty("userCount", group.getAsJsonArray("user").size());
                return data;
            }
        });

        // classes: those the user teaches, sits in, or has a child in; and one class's members
        backend.route("kidsclass", "getClassInfo", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonArray classes = new JsonArray();
                for (JsonElement element : backend.array("orgs")) {
                    JsonObject org = element.getAsJsonObject();
                    if (!org.has("teachers")) {
                        continue;
                    }
                    boolean in = org.getAsJsonArray("members").contains(user.get("user_id"));
                    for (JsonElement teacher : org.getAsJsonArray("teachers")) {
                        in |= teacher.getAsJsonObject().get("user_id").equals(user.get("user_id"));
                    }
                    for (Map.Entry<String, JsonElement> children : org.getAsJsonObject("parents").entrySet()) {
                        in |= children.getValue().getAsJsonArray().contains(user.get("user_id"));
                    }
                    if (in) {
                        classes.add(org(backend, org));
                    }
                }
                JsonObject data = new JsonObject();
                data.add("org", classes);
                data.addProperty("orgCount", classes.size());
                return data;
            }
        });
        backend.route("kidsclass", "getClassMembers", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                JsonObject org = schoolOrg(backend, user, request.require("org_id"));
                if (!org.has("teachers")) {
                    throw new BackendServer.Failure(100461, "不是班级");
                }
                JsonArray teachers = new JsonArray();
                for (JsonElement element : org.getAsJsonArray("teachers")) {
                    JsonObject teacher = person(backend, element.getAsJsonObject().get("user_id").getAsString());
                    teacher.add("course_name", element.getAsJsonObject().get("course_name"));
                    teachers.add(teacher);
                }
                JsonArray students = new JsonArray();
                JsonArray parents = new JsonArray();
                for (JsonElement id : org.getAsJsonArray("members")) {
                    JsonObject student = person(backend, id.getAsString());
                    students.add(student);
                    JsonArray ofStudent = org.getAsJsonObject("parents").getAsJsonArray(id.getAsString());
                    for (JsonElement parentId : ofStudent == null ? new JsonArray() : ofStudent) {
                        // a parent row carries the child's number, which joins it to the child
                        JsonObject parent = person(backend, parentId.getAsString());
                        parent.add("student_number", student.get("student_number"));
                        parents.add(parent);
                    }
                }
                JsonObject data = new JsonObject();
                data.add("teach", teachers);
                data.add("student", students);
                data.add("parent", parents);
                return data;
            }
        });

        // receiver picker: what one authority may send to, and the filter conditions
        backend.route("authority", "getUsrAuthorityList", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                JsonObject user = Routes.session(backend, request);
                String authority = request.require("authority_id");
                JsonObject granted = null;
                for (JsonElement element : user.getAsJsonObject("authority").getAsJsonArray("authority")) {
                    if (element.getAsJsonObject().get("authority_id").getAsString().equals(authority)) {
                        granted = element.getAsJsonObject();
                    }
                }
                if (granted == null) {
                    throw new BackendServer.Failure(100340, "没有该权限");
                }
                JsonArray reach = backend.state().getAsJsonObject("authority_orgs").getAsJsonArray(authority);
                JsonArray orgs = new JsonArray();
                for (JsonElement id : reach == null ? new JsonArray() : reach) {
                    JsonObject org = org(backend, schoolOrg(backend, user, id.getAsString()));
                    org.add("recv_user_lable", granted.get("recv_user_lable"));
                    orgs.add(org);
                }
                JsonObject data = new JsonObject();
                data.add("org", orgs);
                data.addProperty("orgCount", orgs.size());
                data.addProperty("empty", orgs.size() == 0 ? 1 : 0);
                return data;
            }
        });
        backend.route("authority", "getFilters", new BackendServer.Route() {
            @Override
            public JsonElement handle(BackendServer.Request request) throws BackendServer.Failure {
                Routes.session(backend, request);
                return backend.array("filters").deepCopy();
            }
        });
    }

    /** An org row as the app reads it, with its path of ids from the top. */
    private static JsonObject org(BackendServer backend, JsonObject org) {
        JsonObject row = new JsonObject();
        row.add("organization_id", org.get("organization_id"));
        row.add("name", org.get("name"));
        String path = org.get("organization_id").getAsString();
        for (JsonObject up = backend.find("orgs", "organization_id", org.get("parent_id").getAsString()); up != null;
                up = backend.find("orgs", "organization_id", up.get("parent_id").getAsString())) {
            path = up.get("organization_id").getAsString() + "," + path;
        }
        row.addProperty("path", path);
        return row;
    }

    /** The org of the user's school with this id. */
    private static JsonObject schoolOrg(BackendServer backend, JsonObject user, String id) throws BackendServer.Failure {
        JsonObject org = backend.find("orgs", "organization_id", id);
        if (org == null || !org.get("school").equals(user.get("school"))) {
            throw new BackendServer.Failure(404, "组织不存在");
        }
        return org;
    }

    /** A member of the tree as the app sees a user: a login user, or one of this module's people. */
    private static JsonObject person(BackendServer backend, String userId) throws BackendServer.Failure {
        JsonObject person = backend.find("users", "user_id", userId);
        if (person == null) {
            person = backend.find("people", "user_id", userId);
        }
        if (person == null) {
            throw new BackendServer.Failure(60020, "用户不存在");
        }
        JsonObject copy = Routes.publicUser(person);
        copy.remove("verify");
        copy.remove("skey");
        copy.remove("authority");
        copy.remove("collection");
        copy.remove("cards");
        copy.remove("pending");
        return copy;
    }

    /** The request's group_id, if it names a group of the logged-in user. */
    private static JsonObject ownGroup(BackendServer backend, BackendServer.Request request) throws BackendServer.Failure {
        JsonObject user = Routes.session(backend, request);
        JsonObject group = backend.find("custom_groups", "group_id", request.require("group_id"));
        if (group == null || !group.get("owner").equals(user.get("user_id"))) {
            throw new BackendServer.Failure(100111, "自定义组不存在");
        }
        return group;
    }

    /** Adds the orgs and users of a selection JSON ({"org":[{org,auth}],"user":[ids]}) to the group. */
    private static void addMembers(JsonObject group, String selection) {
        JsonObject added = JsonParser.parseString(selection).getAsJsonObject();
        for (JsonElement org : array(added, "org")) {
            if (!group.getAsJsonArray("org").contains(org.getAsJsonObject().get("org"))) {
                group.getAsJsonArray("org").add(org.getAsJsonObject().get("org"));
            }
        }
        for (JsonElement id : array(added, "user")) {
            if (!group.getAsJsonArray("user").contains(id)) {
                group.getAsJsonArray("user").add(id);
            }
        }
    }

    /** A group name as the user reads it: the app sends a renamed group's name URL-encoded. */
    private static String plain(String name) {
        try {
            return java.net.URLDecoder.decode(name, "UTF-8");
        } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }

    private static JsonArray array(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonArray() ? object.getAsJsonArray(key) : new JsonArray();
    }

    /** A group as the group list shows it, with its member counts. */
    private static JsonObject groupInfo(JsonObject group) {
        JsonObject info = new JsonObject();
        for (Map.Entry<String, JsonElement> field : group.entrySet()) {
            if (!field.getKey().equals("org") && !field.getKey().equals("user") && !field.getKey().equals("owner")) {
                info.add(field.getKey(), field.getValue());
            }
        }
        info.addProperty("org_count", group.getAsJsonArray("org").size());
        info.addProperty("user_count", group.getAsJsonArray("user").size());
        info.addProperty("adhoc_count", 0);
        info.addProperty("label_count", 0);
        return info;
    }
}
