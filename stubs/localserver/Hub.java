// Stands in for the Elbedor hub (REST services HUB, STORY, POI, the IMAGE image lists and PARTNERURLS): accounts and tokens, the per-user sync stores, stories, POIs, vouchers and events, kept in memory.
package localserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.cryptonode.jncryptor.AES256JNCryptor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.LocalServer.HttpError;
import localserver.LocalServer.Req;
import localserver.LocalServer.Resp;

/**
 * The hub. Requests and answers are the hub's JSON (B-hub §4): dates in unix seconds, errors as {"errors":[…]}.
 * Tokens: an access token is valid for {@link #ACCESS_TOKEN_TTL} seconds; a stale or unknown one gets 403 with code 101,
 * a refresh with an unknown refresh token 403/102, of a deleted user 403/106. Requests that need them must carry the
 * device and app-installation token headers (401 otherwise).
 * Sync: every user has one store per sync resource; a download returns the items changed at or after sinceTimestamp,
 * with every array present and the new timestamp. Mails (password reset and verification codes) go to an outbox
 * ({@link #mails}, GET /admin/mail).
 */
public final class Hub {
    /** the password of the events' encryption: the one of com.elbedor.android.lib.common.helpers.CryptorHelper */
    static final String CRYPTOR_PASSWORD = "<ENCRYPTION_KEY>";
    static final long ACCESS_TOKEN_TTL = 3600;
    private static final int STORIES_PAGE = 10;
    private static final String[] PROFILE_FIELDS = {"name", "about", "website", "location", "gender", "standardPicture", "picUrlPreview", "picUrlLarge", "meta", "phone"};

    static final class User {
        final long id;
        String email, password, facebookToken, verifyCode, adId;
        int authenticated;
        boolean deleted;
        final JsonObject profile = new JsonObject();
        final Map<String, Store> stores = new HashMap<>();

        User(long id) {
            this.id = id;
        }

        Store store(String name) {
            return stores.computeIfAbsent(name, n -> new Store());
        }
    }

    /** items by key, each with the time (s) it last changed */
    static final class Store {
        final Map<String, JsonObject> items = new LinkedHashMap<>();
        final Map<String, Long> changed = new HashMap<>();

        JsonObject get(Object key) {
            return items.get(String.valueOf(key));
        }

        void put(Object key, JsonObject item) {
            items.remove(String.valueOf(key));
            items.put(String.valueOf(key), item);
            changed.put(String.valueOf(key), now());
        }

        JsonArray since(long since) {
            JsonArray a = new JsonArray();
            for (Map.Entry<String, JsonObject> e : items.entrySet()) if (changed.get(e.getKey()) >= since) a.add(e.getValue().deepCopy());
            return a;
        }
    }

    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byEmail = new HashMap<>();
    private final Map<String, User> byFacebook = new HashMap<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>();   // token -> {user, expiry (s)}
    private final Map<String, User> refreshTokens = new HashMap<>();
    private final Map<String, User> resetCodes = new HashMap<>();
    private final Map<Long, JsonObject> pois = new LinkedHashMap<>();     // uniqueId -> HubPlace
    private final Map<Long, Long> uniqueIdsByHubId = new HashMap<>();
    private final Map<String, JsonObject> vouchers = new HashMap<>();
    private final Map<String, long[]> shares = new HashMap<>();           // token -> {user id, list id}
    private final List<JsonObject> mails = new ArrayList<>();
    private final List<JsonObject> events = new ArrayList<>();

    Hub(Data data) {
        this.data = data;
        for (JsonObject poi : data.pois.values()) {
            JsonObject place = data.hubPlace(poi);
            pois.put(poi.get("objectID").getAsLong(), place);
            uniqueIdsByHubId.put(place.get("id").getAsLong(), poi.get("objectID").getAsLong());
        }
        for (JsonObject v : data.list("vouchers")) {
            JsonObject copy = v.deepCopy();
            if (!copy.has("redeemedBy")) copy.add("redeemedBy", new JsonArray());
            vouchers.put(copy.get("code").getAsString(), copy);
        }
        nextId = Data.FIRST_POI_HUB_ID + data.pois.size();
        for (JsonObject a : data.list("accounts")) {
            User u = newUser();
            u.email = a.get("email").getAsString().toLowerCase(Locale.US);
            u.password = a.get("password").getAsString();
            u.authenticated = 1;
            u.profile.add("name", a.get("name"));
            byEmail.put(u.email, u);
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private User newUser() {
        User u = new User(nextId++);
        users.put(u.id, u);
        return u;
    }

    private String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private String code() {
        return String.format(Locale.US, "%06d", random.nextInt(1000000));
    }

    private static Long getLong(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsLong();
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], LocalServer.GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    // --- tokens

    private JsonObject tokens(User u) {
        String access = token(), refresh = token();
        accessTokens.put(access, new Object[]{u, now() + ACCESS_TOKEN_TTL});
        refreshTokens.put(refresh, u);
        return obj("accessToken", access, "refreshToken", refresh, "userId", u.id);
    }

    /** the user of a valid bearer token, or null */
    private User bearer(Req r) {
        String a = r.header("Authorization");
        Object[] t = a != null && a.startsWith("Bearer ") ? accessTokens.get(a.substring(7).trim()) : null;
        return t == null || (Long) t[1] < now() || ((User) t[0]).deleted ? null : (User) t[0];
    }

    /** the user of a request with access token (and device / app installation tokens when asked for) */
    private User auth(Req r, boolean device, boolean appInstallation) {
        if (r.header("Authorization") == null) throw new HttpError(401, "100", "authorization required");
        User u = bearer(r);
        if (u == null) throw new HttpError(403, "101", "access token invalid");
        if (device && empty(r.header("Elbedor-Device-Token"))) throw new HttpError(401, "103", "device token required");
        if (appInstallation && empty(r.header("Elbedor-AppInstallation-Token"))) throw new HttpError(401, "104", "app installation token required");
        return u;
    }

    private User auth(Req r) {
        return auth(r, true, true);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Makes every access token stale (the next request with one gets 403/101). */
    public synchronized void expireAccessTokens() {
        for (Object[] t : accessTokens.values()) t[1] = 0L;
    }

    private void mail(String to, String subject, String code) {
        mails.add(obj("to", to, "subject", subject, "code", code, "sentOn", now()));
        LocalServer.log("mail to " + to + ": " + subject + " " + code);
    }

    /** the mails sent (to the address, or all) */
    public synchronized JsonArray mails(String to) {
        JsonArray a = new JsonArray();
        for (JsonObject m : mails) if (to == null || to.equalsIgnoreCase(m.get("to").getAsString())) a.add(m);
        return a;
    }

    /** the code of the last mail to the address, or null */
    public synchronized String lastMailCode(String to) {
        JsonArray a = mails(to);
        return a.size() == 0 ? null : a.get(a.size() - 1).getAsJsonObject().get("code").getAsString();
    }

    /** adds a registered account as data.json's accounts are (password: the SHA-1 hex the app sends); returns its user id */
    public synchronized long addAccount(String email, String password, String name) {
        User u = newUser();
        u.email = email.toLowerCase(Locale.US);
        u.password = password;
        u.authenticated = 1;
        u.profile.addProperty("name", name);
        byEmail.put(u.email, u);
        return u.id;
    }

    /** the profile of the user with the e-mail address (with its id, e-mail and password hash), or null if there is none */
    public synchronized JsonObject account(String email) {
        User u = byEmail.get(email.toLowerCase(Locale.US));
        if (u == null || u.deleted) return null;
        JsonObject p = profile(u);
        p.addProperty("password", u.password);
        return p;
    }

    /** the items of a user's sync store ("lists", "listmapobjs", "usermapobjs", "userpins", "properties", "tags", "messages") */
    public synchronized JsonArray store(long userId, String store) {
        User u = users.get(userId);
        return u == null ? new JsonArray() : u.store(store).since(0);
    }

    /** adds a list for the user, as another device of the user uploads one; returns it with its listId */
    public synchronized JsonObject addList(long userId, String name) {
        JsonObject list = obj("name", name, "type", 1, "color", 0, "iconId", 0, "shownOnMap", true, "showVisited", true, "createdOn", now(), "deleted", false);
        JsonArray items = new JsonArray();
        items.add(list);
        return upLists(users.get(userId), items).get(0).getAsJsonObject();
    }

    /** the events uploaded so far, each with the uploading user's id */
    public synchronized JsonArray events() {
        return LocalServer.GSON.toJsonTree(events).getAsJsonArray();
    }

    // --- HUB service

    Resp api(Req r, String path) {
        if ((r.method + " " + path).equals("GET test/timeout")) {
            synchronized (this) {
                auth(r);
            }
            try {
                Thread.sleep(Math.min(30, r.longParam("timeout", 0)) * 1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return ok();
        }
        synchronized (this) {
            return call(r, path);
        }
    }

    private Resp call(Req r, String path) {
        JsonObject b = r.method.equals("POST") && !path.equals("upload/bin") ? r.json() : new JsonObject();
        switch (r.method + " " + path) {
            case "POST auth/signin":
                return Resp.json(signin(b));
            case "POST auth/signup":
                return Resp.json(signup(r, b));
            case "GET auth/refresh":
                return Resp.json(refresh(r));
            case "GET device/get":
                auth(r, false, false);
                return Resp.json(obj("deviceToken", token()));
            case "GET appinstallation/get":
                auth(r, true, false);
                return Resp.json(obj("appInstallationToken", token()));
            case "POST auth/password/forgot": {
                User u = byEmail.get(String.valueOf(Data.str(b, "email")).toLowerCase(Locale.US));
                if (u != null) {
                    String code = code();
                    resetCodes.put(code, u);
                    mail(u.email, "password reset", code);
                }
                return ok();
            }
            case "POST auth/password/store": {
                auth(r);
                User u = resetCodes.remove(String.valueOf(Data.str(b, "code")));
                if (u == null || u.deleted) throw new HttpError(404, "107", "unknown reset code");
                u.password = Data.str(b, "password");
                return Resp.json(tokens(u));
            }
            case "POST auth/password/change": {
                User u = auth(r);
                if (u.password == null || !u.password.equals(Data.str(b, "oldPassword"))) throw new HttpError(409, "108", "wrong password");
                u.password = Data.str(b, "password");
                return ok();
            }
            case "POST auth/email/verify": {
                User u = auth(r);
                if (u.verifyCode == null || !u.verifyCode.equals(Data.str(b, "code"))) throw new HttpError(404, "109", "unknown verification code");
                u.verifyCode = null;
                u.authenticated = 1;
                return ok();
            }
            case "GET auth/email/reverify": {
                User u = auth(r);
                if (u.email == null) throw new HttpError(409, "110", "no e-mail address");
                if (u.authenticated == 2) mail(u.email, "verify your e-mail address", u.verifyCode = code());
                return ok();
            }
            case "GET user/delete": {
                User u = auth(r);
                u.deleted = true;
                byEmail.values().remove(u);
                byFacebook.values().remove(u);
                return ok();
            }
            case "GET user/profile": {
                User u = auth(r);
                JsonArray features = new JsonArray();
                for (JsonElement p : u.store("properties").since(0)) if (!p.getAsJsonObject().has("deleted") || !p.getAsJsonObject().get("deleted").getAsBoolean()) features.add(p);
                return Resp.json(obj("user", profile(u), "features", features));
            }
            case "POST user/profile": {
                User u = auth(r);
                for (String f : PROFILE_FIELDS) if (b.has(f)) u.profile.add(f, b.get(f));
                return ok();
            }
            case "POST user/timezone":
                auth(r).profile.add("gmtOffset", b.get("gmtOffset"));
                return ok();
            case "GET tag/get": {
                JsonArray tags = new JsonArray();
                if (r.longParam("sinceTimestamp", 0) <= 1) for (JsonObject t : data.list("tags")) tags.add(t);
                return Resp.json(obj("tags", tags, "timestamp", now()));
            }
            case "GET user/properties":
                return download(r, "properties", "properties");
            case "POST user/properties":
                return upload(r, b, "properties", "properties", "propertyName");
            case "GET user/tag":
                return download(r, "tags", "tags");
            case "POST user/tag":
                return upload(r, b, "tags", "tags", "tagId");
            case "GET user/messages":
                return download(r, "messages", "messages");
            case "POST user/messages/update":
                return upload(r, b, "messages", "messages", "messageId");
            case "GET user/lists":
                return download(r, "lists", "lists");
            case "POST user/lists":
                return Resp.json(obj("lists", upLists(auth(r), array(b, "lists"))));
            case "GET user/listmapobjs":
                return download(r, "listmapobjs", "listMapobjs");
            case "POST user/listmapobjs":
                return upPlaceItems(auth(r), array(b, "listMapobjs"), "listmapobjs", "listMapobjs");
            case "GET user/usermapobjs":
                return download(r, "usermapobjs", "userMapobjs");
            case "POST user/usermapobjs":
                return upPlaceItems(auth(r), array(b, "userMapobjs"), "usermapobjs", "userMapobjs");
            case "GET user/userpins":
                return download(r, "userpins", "userPins");
            case "POST user/userpins":
                return Resp.json(obj("userPins", upPins(auth(r), array(b, "userPins"))));
            case "POST pois":
                auth(r);
                return Resp.json(obj("pois", upPois(array(b, "pois"))));
            case "POST upload/bin":
                return uploadEvents(r);
            case "POST device/set":
                auth(r).adId = Data.str(b, "googlePlayAdIdToken");
                return ok();
            case "POST user/iamonlocation":
                return iAmOnLocation(auth(r), b);
            case "GET user/getfirstmessages": {
                User u = auth(r);
                for (JsonObject s : data.list("stories")) if (s.has("first") && s.get("first").getAsBoolean()) addUserMessage(u, s, 1);
                return ok();
            }
            case "POST voucher/redeem":
                return redeem(r, auth(r), String.valueOf(Data.str(b, "code")).toLowerCase(Locale.US).trim());
            case "GET oauth/return403":
                auth(r);
                throw new HttpError(403, "101", "access token invalid (test)");
            default:
        }
        Matcher m = Pattern.compile("lists/(\\d+)/share|message/(\\d+)/content|pois/(\\d+)/(extra|similar)").matcher(path);
        if (r.method.equals("GET") && m.matches()) {
            if (m.group(1) != null) return shareList(r, auth(r), Long.parseLong(m.group(1)));
            if (m.group(2) != null) return Resp.json(messageContent(story(Long.parseLong(m.group(2)))));
            return m.group(4).equals("extra") ? extra(Long.parseLong(m.group(3))) : similar(Long.parseLong(m.group(3)));
        }
        throw new HttpError(404, "404", "no such hub resource: " + r.method + " " + path);
    }

    private static Resp ok() {
        return Resp.json(new JsonObject());
    }

    private JsonObject signin(JsonObject b) {
        int method = b.has("loginMethod") ? b.get("loginMethod").getAsInt() : 0;
        switch (method) {
            case 4:
                return tokens(newUser());
            case 2: {
                User u = byEmail.get(String.valueOf(Data.str(b, "email")).toLowerCase(Locale.US));
                if (u == null || u.password == null || !u.password.equals(Data.str(b, "password"))) throw new HttpError(401, "102", "wrong e-mail or password");
                return tokens(u);
            }
            case 1: {
                User u = byFacebook.get(String.valueOf(Data.str(b, "facebookAccessToken")));
                if (u == null) throw new HttpError(401, "102", "unknown Facebook user");
                return tokens(u);
            }
            default:
                throw new HttpError(400, "400", "unknown login method " + method);
        }
    }

    /** signs up a new user, or the anonymous user of the request's access token */
    private JsonObject signup(Req r, JsonObject b) {
        int method = b.has("loginMethod") ? b.get("loginMethod").getAsInt() : 0;
        String email = Data.str(b, "email"), fb = Data.str(b, "facebookAccessToken");
        if (method == 2 && (empty(email) || empty(Data.str(b, "password")))) throw new HttpError(400, "400", "e-mail and password required");
        if (method == 1 && empty(fb)) throw new HttpError(400, "400", "Facebook access token required");
        if (method != 1 && method != 2) throw new HttpError(400, "400", "unknown login method " + method);
        if (method == 2 && byEmail.containsKey(email.toLowerCase(Locale.US))) throw new HttpError(409, "105", "e-mail address already registered");
        if (method == 1 && byFacebook.containsKey(fb)) throw new HttpError(409, "105", "Facebook user already registered");
        User u = bearer(r);
        if (u == null || u.authenticated != 0) u = newUser();
        if (method == 2) {
            u.email = email.toLowerCase(Locale.US);
            u.password = Data.str(b, "password");
            u.authenticated = 2;
            byEmail.put(u.email, u);
            mail(u.email, "verify your e-mail address", u.verifyCode = code());
        } else {
            u.facebookToken = fb;
            u.authenticated = 1;
            u.profile.addProperty("facebookUserId", Long.toString(fb.hashCode() & 0xFFFFFFFFL));
            byFacebook.put(fb, u);
        }
        if (b.has("name")) u.profile.add("name", b.get("name"));
        return tokens(u);
    }

    private JsonObject refresh(Req r) {
        String a = r.header("Authorization");
        User u = a != null && a.startsWith("Refresh ") ? refreshTokens.get(a.substring(8).trim()) : null;
        if (u == null) throw new HttpError(403, "102", "refresh token invalid");
        if (u.deleted) throw new HttpError(403, "106", "user deleted");
        String access = token();
        accessTokens.put(access, new Object[]{u, now() + ACCESS_TOKEN_TTL});
        return obj("accessToken", access, "refreshToken", a.substring(8).trim(), "userId", u.id);
    }

    private JsonObject profile(User u) {
        JsonObject p = u.profile.deepCopy();
        p.addProperty("id", u.id);
        p.addProperty("authenticated", u.authenticated);
        if (u.email != null) p.addProperty("email", u.email);
        p.addProperty("noOfDevices", 1);
        return p;
    }

    // --- sync stores

    private Resp download(Req r, String store, String field) {
        User u = auth(r);
        return Resp.json(obj(field, u.store(store).since(r.longParam("sinceTimestamp", 0)), "timestamp", now()));
    }

    /** stores the items by their key field, merged into what is stored */
    private Resp upload(Req r, JsonObject b, String store, String field, String key) {
        Store s = auth(r).store(store);
        for (JsonElement e : array(b, field)) {
            JsonObject item = e.getAsJsonObject();
            if (!item.has(key) || item.get(key).isJsonNull()) continue;
            JsonObject stored = s.get(item.get(key).getAsString());
            if (stored != null) for (Map.Entry<String, JsonElement> f : item.entrySet()) stored.add(f.getKey(), f.getValue());
            s.put(item.get(key).getAsString(), stored != null ? stored : item);
        }
        return ok();
    }

    /** lists get hub ids (listId) and the user id; the answer echoes each with its clientListId */
    private JsonArray upLists(User u, JsonArray items) {
        JsonArray out = new JsonArray();
        Store s = u.store("lists");
        for (JsonElement e : items) {
            JsonObject list = e.getAsJsonObject().deepCopy();
            JsonElement clientId = list.remove("clientListId");
            Long listId = getLong(list, "listId");
            if (listId == null || s.get(listId) == null) listId = nextId++;
            list.addProperty("listId", listId);
            list.addProperty("userId", u.id);
            s.put(listId, list);
            JsonObject echo = list.deepCopy();
            if (clientId != null) echo.add("clientListId", clientId);
            out.add(echo);
        }
        return out;
    }

    private boolean isKnown(User u, long uniqueId) {
        if (pois.containsKey(uniqueId)) return true;
        for (JsonObject pin : u.store("userpins").items.values()) if (uniqueId == pin.get("uniqueId").getAsLong()) return true;
        return false;
    }

    private Long hubId(User u, long uniqueId) {
        JsonObject p = pois.get(uniqueId);
        if (p == null) for (JsonObject pin : u.store("userpins").items.values()) if (uniqueId == pin.get("uniqueId").getAsLong()) p = pin;
        return p != null ? getLong(p, "id") : null;
    }

    /**
     * list places (by list and uniqueId) and user places (by uniqueId): items of places the hub doesn't know are left
     * out and reported in errors.unknownUniqueIds; list places of lists the user hasn't uploaded are left out
     */
    private Resp upPlaceItems(User u, JsonArray items, String store, String field) {
        JsonArray out = new JsonArray(), unknown = new JsonArray();
        Store s = u.store(store);
        for (JsonElement e : items) {
            JsonObject item = e.getAsJsonObject().deepCopy();
            Long uniqueId = getLong(item, "uniqueId");
            if (uniqueId == null && getLong(item, "mapobjId") != null) uniqueId = uniqueIdsByHubId.get(getLong(item, "mapobjId"));
            if (uniqueId == null || !isKnown(u, uniqueId)) {
                if (uniqueId != null && !unknown.contains(LocalServer.GSON.toJsonTree(uniqueId))) unknown.add(uniqueId);
                continue;
            }
            Long listId = getLong(item, "listId");
            if (store.equals("listmapobjs") && (listId == null || u.store("lists").get(listId) == null)) continue;
            item.addProperty("uniqueId", uniqueId);
            item.addProperty("mapobjId", hubId(u, uniqueId));
            item.addProperty("userId", u.id);
            s.put(store.equals("listmapobjs") ? listId + ":" + uniqueId : String.valueOf(uniqueId), item);
            out.add(item.deepCopy());
        }
        JsonObject answer = obj(field, out);
        if (unknown.size() > 0) answer.add("errors", obj("unknownUniqueIds", unknown));
        return Resp.json(answer);
    }

    /** private pins get hub ids (and unique ids if they have none), the user as author; echoed with their clientId */
    private JsonArray upPins(User u, JsonArray items) {
        JsonArray out = new JsonArray();
        Store s = u.store("userpins");
        for (JsonElement e : items) {
            JsonObject pin = e.getAsJsonObject().deepCopy();
            JsonElement clientId = pin.remove("clientId");
            Long id = getLong(pin, "id");
            if (id == null || s.get(id) == null) id = nextId++;
            if (getLong(pin, "uniqueId") == null) pin.addProperty("uniqueId", 9000000000L + id);
            pin.addProperty("id", id);
            pin.addProperty("privateAuthorId", u.id);
            pin.addProperty("publish", false);
            s.put(id, pin);
            uniqueIdsByHubId.put(id, pin.get("uniqueId").getAsLong());
            JsonObject echo = pin.deepCopy();
            if (clientId != null) echo.add("clientId", clientId);
            out.add(echo);
        }
        return out;
    }

    /** places the hub learns from the app: stored with a new hub id, unless known already */
    private JsonArray upPois(JsonArray items) {
        JsonArray out = new JsonArray();
        for (JsonElement e : items) {
            JsonObject place = e.getAsJsonObject().deepCopy();
            JsonElement clientId = place.remove("clientId");
            Long uniqueId = getLong(place, "uniqueId");
            if (uniqueId == null) continue;
            JsonObject stored = pois.get(uniqueId);
            if (stored == null) {
                place.addProperty("id", nextId++);
                pois.put(uniqueId, stored = place);
                uniqueIdsByHubId.put(place.get("id").getAsLong(), uniqueId);
            }
            JsonObject echo = stored.deepCopy();
            if (clientId != null) echo.add("clientId", clientId);
            out.add(echo);
        }
        return out;
    }

    private Resp uploadEvents(Req r) {
        User u = auth(r);
        JsonObject body;
        try {
            byte[] encrypted = Base64.getMimeDecoder().decode(new String(r.body, StandardCharsets.UTF_8).trim());
            body = JsonParser.parseString(new String(new AES256JNCryptor().decryptData(encrypted, CRYPTOR_PASSWORD.toCharArray()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new HttpError(400, "400", "could not decrypt the events: " + e);
        }
        for (JsonElement ev : array(body, "ev")) {
            JsonObject event = ev.getAsJsonObject();
            event.addProperty("userId", u.id);
            if (body.has("aaid")) event.add("aaid", body.get("aaid"));
            events.add(event);
        }
        return ok();
    }

    // --- single calls

    private void addUserMessage(User u, JsonObject story, int triggerId) {
        long id = story.get("messageId").getAsLong();
        Store s = u.store("messages");
        if (s.get(id) == null) s.put(id, obj("messageId", id, "triggerId", triggerId, "liked", false, "opened", false, "seen", false, "createdOn", now(), "deleted", false));
    }

    /** the stories of the destination tags whose maps hold the position (or of the tag given) become the user's messages */
    private Resp iAmOnLocation(User u, JsonObject b) {
        List<Long> tagIds = new ArrayList<>();
        if (getLong(b, "tagId") != null) {
            tagIds.add(getLong(b, "tagId"));
        } else if (b.has("lat") && b.has("lon")) {
            for (JsonObject tag : data.list("tags")) {
                for (JsonElement mapId : array(tag, "mapIds")) {
                    for (JsonObject map : data.list("maps")) {
                        if (map.get("id").getAsInt() == mapId.getAsInt() && Data.inBox(map, b.get("lat").getAsDouble(), b.get("lon").getAsDouble())
                                && !tagIds.contains(tag.get("id").getAsLong())) tagIds.add(tag.get("id").getAsLong());
                    }
                }
            }
        } else {
            throw new HttpError(400, "400", "lat and lon, or tagId, required");
        }
        for (JsonObject s : data.list("stories")) for (JsonElement t : array(s, "tagIds")) if (tagIds.contains(t.getAsLong())) addUserMessage(u, s, 2);
        return ok();
    }

    /** 404 unknown, 410 expired, 409 used (single-use and redeemed, or redeemed by this user); else the voucher's gift */
    private Resp redeem(Req r, User u, String code) {
        JsonObject v = vouchers.get(code);
        if (v == null) throw new HttpError(404, "404", "unknown voucher");
        if (v.get("expires").getAsLong() < now()) throw new HttpError(410, "410", "voucher expired");
        JsonArray redeemedBy = v.getAsJsonArray("redeemedBy");
        if ((v.has("single") && v.get("single").getAsBoolean() && redeemedBy.size() > 0) || redeemedBy.contains(LocalServer.GSON.toJsonTree(u.id))) {
            throw new HttpError(409, "409", "voucher already used");
        }
        redeemedBy.add(u.id);
        if (v.has("property")) {
            Store s = u.store("properties");
            String name = v.get("property").getAsString();
            JsonObject p = s.get(name);
            long value = (p != null && getLong(p, "intValue") != null ? getLong(p, "intValue") : 0) + v.get("add").getAsLong();
            s.put(name, obj("propertyName", name, "intValue", value, "createdOn", now(), "deleted", false));
        }
        return Resp.json(obj("type", Data.str(v, "type"), "msg", Data.localized(v, "msg", r.lang()), "url", Data.str(v, "url")));
    }

    private Resp shareList(Req r, User u, long listId) {
        JsonObject list = u.store("lists").get(listId);
        if (list == null || (list.has("deleted") && list.get("deleted").getAsBoolean())) throw new HttpError(404, "404", "unknown list");
        String token = null;
        for (Map.Entry<String, long[]> e : shares.entrySet()) if (e.getValue()[0] == u.id && e.getValue()[1] == listId) token = e.getKey();
        if (token == null) shares.put(token = token(), new long[]{u.id, listId});
        return Resp.json(obj("url", r.base + "/share/lists/" + token));
    }

    /** /share/lists/<token>: the shared list as a page; other /share pages: a page with the path */
    synchronized Resp share(Req r, String path) {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        long[] share = path.startsWith("lists/") ? shares.get(path.substring(6)) : null;
        if (path.startsWith("lists/") && share == null) throw new HttpError(404, "404", "unknown shared list");
        if (share != null) {
            User u = users.get(share[0]);
            html.append("<h1>").append(Data.str(u.store("lists").get(share[1]), "name")).append("</h1><ul>");
            for (JsonObject item : u.store("listmapobjs").items.values()) {
                if (getLong(item, "listId") == share[1] && !(item.has("deleted") && item.get("deleted").getAsBoolean())) {
                    JsonObject p = pois.get(getLong(item, "uniqueId"));
                    html.append("<li>").append(p != null ? Data.str(p, "name") : item.get("uniqueId").getAsString()).append("</li>");
                }
            }
            html.append("</ul>");
        } else {
            html.append("<h1>").append(path).append("</h1>");
        }
        return Resp.text(200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    private JsonObject story(long id) {
        for (JsonObject s : data.list("stories")) if (s.get("messageId").getAsLong() == id) return s;
        throw new HttpError(404, "404", "unknown message " + id);
    }

    private static JsonObject hubMessage(JsonObject story) {
        JsonObject m = story.deepCopy();
        m.remove("first");
        return m;
    }

    private JsonObject messageContent(JsonObject story) {
        JsonObject c = obj("messageTitle_en", Data.str(story, "title_en"), "messageTitle_de", Data.str(story, "title_de"),
                "text_en", Data.str(story, "text_en"), "text_de", Data.str(story, "text_de"), "headerImageUrl", Data.str(story, "bgImageUrl"));
        JsonArray featured = new JsonArray();
        for (JsonElement uid : array(story, "uniqueIds")) {
            JsonObject poi = data.pois.get(uid.getAsLong());
            if (poi == null) continue;
            JsonObject f = obj("uniqueId", uid.getAsLong(), "imageUrl", "{base}/image/poi/" + uid.getAsLong() + "/image/cover/640x480");
            JsonObject category = data.categories.get(poi.getAsJsonArray("category_ids").get(0).getAsString());
            JsonArray tips = array(poi, "tips");
            for (String lang : new String[]{"en", "de"}) {
                f.addProperty("title_" + lang, Data.localized(poi, "name", lang));
                if (category != null) f.addProperty("category_" + lang, Data.name(category, "name", lang));
                f.addProperty("description_" + lang, Data.localized(poi, "wiki_abstract", lang));
                for (JsonElement t : tips) if (lang.equals(Data.str(t.getAsJsonObject(), "language"))) f.addProperty("travelTip_" + lang, Data.str(t.getAsJsonObject(), "text"));
            }
            featured.add(f);
        }
        c.add("pois", featured);
        return c;
    }

    private Resp extra(long uniqueId) {
        JsonObject poi = data.pois.get(uniqueId);
        JsonArray tips = new JsonArray();
        for (JsonElement t : poi != null ? array(poi, "tips") : new JsonArray()) {
            JsonObject tip = t.getAsJsonObject().deepCopy();
            tip.addProperty("createdOn", 1500000000);
            tip.addProperty("userPhotoUrl", "{base}/image/user/" + Data.str(tip, "userName") + "/64x64");
            tips.add(tip);
        }
        return Resp.json(obj("tips", tips));
    }

    /** up to 10 POIs within 30 km sharing a top category, best first */
    private Resp similar(long uniqueId) {
        JsonObject poi = data.pois.get(uniqueId);
        if (poi == null) throw new HttpError(404, "404", "unknown POI " + uniqueId);
        List<JsonObject> chain = data.categoryChain(poi.getAsJsonArray("category_ids").get(0).getAsString());
        String top = chain.isEmpty() ? null : chain.get(chain.size() - 1).get("id").getAsString();
        List<JsonObject> similar = new ArrayList<>();
        for (JsonObject other : data.pois.values()) {
            if (other != poi && data.tags(other).contains("c:" + top) && Search.distance(Data.lat(poi), Data.lng(poi), Data.lat(other), Data.lng(other)) < 30000) similar.add(other);
        }
        similar.sort((a, c) -> Float.compare(Data.num(c, "score"), Data.num(a, "score")));
        JsonArray out = new JsonArray();
        for (JsonObject p : similar.subList(0, Math.min(10, similar.size()))) out.add(pois.get(p.get("objectID").getAsLong()));
        return Resp.json(obj("pois", out));
    }

    // --- STORY, POI, IMAGE and PARTNERURLS services

    /** GET messages?tagId&lang[&offset&limit] (pages of 10, "next" holds the following page's parameters); GET messages/<id> */
    synchronized Resp story(Req r, String path) {
        if (path.matches("messages/\\d+")) return Resp.json(hubMessage(story(Long.parseLong(r.path.get(2)))));
        if (!path.equals("messages")) throw new HttpError(404, "404", "no such story resource: " + path);
        long tagId = r.longParam("tagId", 0);
        List<String> langs = r.param("lang") == null ? new ArrayList<>() : Arrays.asList(r.param("lang").split(","));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject s : data.list("stories")) {
            boolean tagged = tagId == 0 || array(s, "tagIds").contains(LocalServer.GSON.toJsonTree(tagId));
            boolean inLang = langs.isEmpty();
            for (String l : langs) inLang |= s.has("title_" + l);
            if (tagged && inLang) found.add(hubMessage(s));
        }
        int offset = (int) r.longParam("offset", 0), limit = (int) r.longParam("limit", STORIES_PAGE);
        JsonObject answer = obj("messages", found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size())));
        if (offset + limit < found.size()) {
            answer.add("next", obj("tagId", tagId, "lang", r.param("lang"), "offset", offset + limit, "limit", limit));
        }
        return Resp.json(answer);
    }

    /** GET poi/<uniqueId>, GET mapobj/<hubId>: the HubPlace */
    synchronized Resp poi(Req r, String path) {
        Long uniqueId = null;
        if (path.matches("poi/\\d+")) uniqueId = Long.parseLong(r.path.get(2));
        if (path.matches("mapobj/\\d+")) uniqueId = uniqueIdsByHubId.get(Long.parseLong(r.path.get(2)));
        JsonObject place = uniqueId != null ? pois.get(uniqueId) : null;
        if (place == null) throw new HttpError(404, "404", "unknown place: " + path);
        return Resp.json(place);
    }

    /** GET poi/<uniqueId>/image/popular of the IMAGE service */
    synchronized Resp popularImages(Req r, long uniqueId) {
        JsonObject poi = data.pois.get(uniqueId);
        JsonArray images = new JsonArray();
        int n = poi != null && poi.has("images") ? poi.get("images").getAsInt() : 0;
        for (int i = 0; i < n; i++) {
            long imageId = uniqueId * 10 + i;
            images.add(obj("imageId", imageId, "uniqueId", uniqueId, "url", "{base}/image/image/" + imageId + "/640x480", "status", 1, "album", 0,
                    "likesCount", n - i, "source", 1, "width", 640, "height", 480, "createdOn", 1500000000, "updatedOn", 1500000000, "deleted", false));
        }
        return Resp.json(obj("images", images));
    }

    /** POST tours/url {url, sessiondata}: the partner URL with the session data as tracking parameters */
    synchronized Resp partnerUrls(Req r, String path) {
        if (!(r.method + " " + path).equals("POST tours/url")) throw new HttpError(404, "404", "no such partner URL resource: " + path);
        JsonObject b = r.json();
        String url = Data.str(b, "url");
        if (empty(url)) throw new HttpError(400, "400", "url required");
        StringBuilder sb = new StringBuilder(url);
        JsonObject session = b.has("sessiondata") && b.get("sessiondata").isJsonObject() ? b.getAsJsonObject("sessiondata") : new JsonObject();
        for (Map.Entry<String, JsonElement> e : new TreeMap<>(session.asMap()).entrySet()) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(enc(e.getKey())).append('=')
                    .append(enc(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
        }
        sb.append(sb.indexOf("?") < 0 ? '?' : '&').append("partner_id=ELBEDOR");
        return Resp.json(obj("data", sb.toString()));
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
