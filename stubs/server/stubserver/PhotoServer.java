/*
 * Stand-in for two outside services the app talks to and that can't be reached here:
 * - the FireDrill photo server (Constants.BASE_URL, http://app.example/): app client check, users
 *   and OAuth2 tokens, the EULA, sources and linking, uploads, albums and photos with their image
 *   bytes, source icons, mail and analytics;
 * - PubNub's subscribe long-poll (https://pubsub.pubnub.com/subscribe/...), carrying the server's
 *   pushes to a user's channel.
 * It runs in-process on the JDK's HTTP server, 127.0.0.1:80 and (https) 127.0.0.1:443; a hosts
 * file points the app's host names here. It keeps real state (users, tokens, sources, albums,
 * photos, mail sent, analytics received, pushed messages) and computes every answer from it. The
 * paths, parameters and JSON shapes are the ones the app's own code sends and parses.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request arriving on a pooled daemon thread is parsed, answered by route while the request
 * thread holds this server's monitor, and sent only after the monitor is released, so requests are
 * handled one at a time. The public methods that tests call (addUser, linkSource, addPhoto,
 * publish) take the same monitor, and the ones that change sources, photos or the user push a
 * deflated, Base64 message to the owner's channel. A PubNub poll waits on that monitor, which
 * releases it so other requests go on. It is woken by notifyAll from publish or stop, and
 * awaitSubscriber uses the same wake-ups so a test can publish once the app is listening.
 */
public class PhotoServer {
  /** Where the app reaches the server; photo size URLs and redirects are built on it. */
  public static final String BASE_URL = "http://app.example/";
  /** The data file of linkable services, relative to the project root (the tests' working dir). */
  public static final String AGGREGATORS_FILE = "stubs/server/stubserver/aggregators.json";

  /** The app's client credentials (GemstoneAccountProviderImpl.APP_AUTH_HEADER): id to secret. */
  private static final Map<String, String> CLIENTS =
      Map.of("CLIENT_ID_PLACEHOLDER", "CLIENT_SECRET_PLACEHOLDER");
  private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
  private static final Pattern ICON = Pattern.compile("^(.+)_(\\d+)\\.png$");
  /** Members without a value are sent as JSON null, as a JSON API does. */
  private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
  private static final SecureRandom RANDOM = new SecureRandom();

  public static class User {
    public final String id;
    public String login;
    public String email;
    public String name;
    public String password;
    /** The EULA version this user signed. */
    public int eulaVersion;
    public boolean temporary;
    /** Analytics received: views per album id, views and viewing milliseconds per photo id. */
    public final Map<String, Long> albumViews = new ConcurrentHashMap<String, Long>();
    public final Map<String, Long> photoViews = new ConcurrentHashMap<String, Long>();
    public final Map<String, Long> photoMillis = new ConcurrentHashMap<String, Long>();

    User(String id) {
      this.id = id;
    }
  }

  public static class Mail {
    public final String userId;
    public final String to;
    /** "reset_password", or the type the app asked for (e.g. "uploader_download"). */
    public final String type;

    Mail(String userId, String to, String type) {
      this.userId = userId;
      this.to = to;
      this.type = type;
    }
  }

  public static class Source {
    public final String id;
    public final String userId;
    public final String type;
    /** The uploader id of the device that made an uploader source; null for an aggregator. */
    public final String rid;
    public String name;
    public String login;
    public boolean isAggregator;
    public boolean aggregated = true;
    public boolean hasError;
    public boolean hasTotal = true;
    public double percent = 100;
    /** Seconds; -1 until the source first gets photos (uploader) or is linked (aggregator). */
    public long lastSyncTime = -1;

    Source(String id, String userId, String type, String rid) {
      this.id = id;
      this.userId = userId;
      this.type = type;
      this.rid = rid;
    }
  }

  public static class Album {
    public final String id;
    public final String userId;
    public final String sourceId;
    public final String title;
    public final long ctime;

    Album(String id, String userId, String sourceId, String title, long ctime) {
      this.id = id;
      this.userId = userId;
      this.sourceId = sourceId;
      this.title = title;
      this.ctime = ctime;
    }
  }

  public static class Photo {
    public final String id;
    public final String userId;
    public final String sourceId;
    public final List<String> albumIds = new CopyOnWriteArrayList<String>();
    public String title;
    /** Seconds. */
    public long ctime;
    public int width;
    public int height;
    public String contentType;
    public byte[] data;
    /** The photo's page on its service; null for an uploaded photo. */
    public String url;
    public boolean timelineSkip;

    Photo(String id, String userId, String sourceId) {
      this.id = id;
      this.userId = userId;
      this.sourceId = sourceId;
    }
  }

  /** A message pushed to a user's PubNub channel. */
  public static class Message {
    public final String userId;
    public final long timetoken;
    /** The JSON before compression. */
    public final String json;
    /** What subscribers receive: Base64 of the deflate-compressed JSON. */
    public final String data;

    Message(String userId, long timetoken, String json, String data) {
      this.userId = userId;
      this.timetoken = timetoken;
      this.json = json;
      this.data = data;
    }
  }

  // State. Keys are ids; lists are in the order things happened.
  public final Map<String, User> users = new ConcurrentHashMap<String, User>();
  /** Access token to user id. */
  public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
  public final List<Mail> mails = new CopyOnWriteArrayList<Mail>();
  public final Map<String, Source> sources = new ConcurrentHashMap<String, Source>();
  public final Map<String, Album> albums = new ConcurrentHashMap<String, Album>();
  public final Map<String, Photo> photos = new ConcurrentHashMap<String, Photo>();
  public final List<Message> pushed = new CopyOnWriteArrayList<Message>();
  /** How long a PubNub poll waits for a message before answering with none. */
  public volatile long pollWaitMillis = 3000;

  private final JsonArray mAggregators;
  /** Web session id (the link flow's cookie) to user id. */
  private final Map<String, String> mSessions = new HashMap<String, String>();
  /** User id to the number of PubNub polls waiting on that user's channel. */
  private final Map<String, Integer> mWaiting = new HashMap<String, Integer>();
  private int mEulaVersion;
  private long mNextId = 1;
  private long mClock;
  private boolean mStopped;
  private HttpServer mHttp;
  private HttpsServer mHttps;
  private ExecutorService mExecutor;

  public PhotoServer(int eulaVersion) {
    mEulaVersion = eulaVersion;
    try {
      mAggregators = JsonParser.parseString(Files.readString(Paths.get(AGGREGATORS_FILE)))
          .getAsJsonArray();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Listens on 127.0.0.1:80, and on 127.0.0.1:443 with the PKCS12 key store named by the system
   * properties stubserver.keystore and stubserver.password when they are set.
   */
  public void start() throws IOException {
    synchronized (this) {
      mStopped = false;
    }
    mExecutor = Executors.newCachedThreadPool(runnable -> {
      Thread thread = new Thread(runnable, "stubserver");
      thread.setDaemon(true);
      return thread;
    });
    mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
    mHttp.createContext("/", this::handle);
    mHttp.setExecutor(mExecutor);
    String keystore = System.getProperty("stubserver.keystore");
    if (keystore != null) {
      char[] password = System.getProperty("stubserver.password", "").toCharArray();
      try (InputStream in = new FileInputStream(keystore)) {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mHttps = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(ssl));
      } catch (GeneralSecurityException | IOException e) {
        // Leave no port bound behind.
        mHttp.stop(0);
        mExecutor.shutdownNow();
        throw e instanceof IOException ? (IOException) e : new IOException(e);
      }
      mHttps.createContext("/", this::handle);
      mHttps.setExecutor(mExecutor);
      mHttps.start();
    }
    mHttp.start();
  }

  /** Stops at once, releasing the ports; waiting polls are answered. */
  public void stop() {
    synchronized (this) {
      mStopped = true;
      notifyAll();
    }
    mHttp.stop(0);
    if (mHttps != null) {
      mHttps.stop(0);
    }
    mExecutor.shutdownNow();
  }

  public synchronized void setEulaVersion(int version) {
    mEulaVersion = version;
  }

  public synchronized int getEulaVersion() {
    return mEulaVersion;
  }

  /** The user with this login or email, ignoring case; null when there is none. */
  public User findUser(String loginOrEmail) {
    if (loginOrEmail == null || loginOrEmail.isEmpty()) {
      return null;
    }
    for (User user : users.values()) {
      if (loginOrEmail.equalsIgnoreCase(user.login) || loginOrEmail.equalsIgnoreCase(user.email)) {
        return user;
      }
    }
    return null;
  }

  /** A real (not temporary) user whose login is its email, as users/<login>/create makes one. */
  public synchronized User addUser(String email, String password, String name) {
    User user = new User(nextId());
    user.login = email;
    user.email = email;
    user.password = password;
    user.name = name != null ? name : "";
    users.put(user.id, user);
    return user;
  }

  public synchronized String issueToken(User user) {
    String token = randomHex(20);
    tokens.put(token, user.id);
    return token;
  }

  /**
   * Links the service of that type (one of the aggregators) for the user, or reconnects the
   * user's existing source of that type, and pushes its progress. Null for an unknown type.
   */
  public synchronized Source linkSource(User user, String type, String login) {
    JsonObject aggregator = aggregator(type);
    if (aggregator == null) {
      return null;
    }
    Source source = null;
    for (Source s : sourcesOf(user)) {
      if (s.isAggregator && s.type.equals(type)) {
        source = s;
      }
    }
    if (source == null) {
      source = new Source(nextId(), user.id, type, null);
      source.isAggregator = true;
      sources.put(source.id, source);
    }
    source.name = aggregator.get("name").getAsString();
    source.login = login;
    source.hasError = false;
    source.aggregated = true;
    source.hasTotal = true;
    source.percent = 100;
    source.lastSyncTime = now();
    sourceChanged(source);
    return source;
  }

  /**
   * Stores an image as a photo of the source in the albums of those titles (made when missing)
   * and pushes the new photo, its albums and the source's progress to the owner. Null when the
   * bytes are not an image the server can read.
   */
  public synchronized Photo addPhoto(Source source, List<String> albumTitles, String title,
      byte[] data, long ctime) {
    Photo photo = new Photo(nextId(), source.userId, source.id);
    if (!readImage(data, photo)) {
      return null;
    }
    photo.title = title;
    photo.ctime = ctime;
    photo.data = data;
    List<Album> touched = new ArrayList<Album>();
    for (String albumTitle : albumTitles) {
      Album album = null;
      for (Album a : albums.values()) {
        if (a.sourceId.equals(source.id) && a.title.equals(albumTitle)) {
          album = a;
        }
      }
      if (album == null) {
        album = new Album(nextId(), source.userId, source.id, albumTitle, now());
        albums.put(album.id, album);
      }
      if (!photo.albumIds.contains(album.id)) {
        photo.albumIds.add(album.id);
        touched.add(album);
      }
    }
    photos.put(photo.id, photo);
    source.lastSyncTime = now();

    JsonObject message = new JsonObject();
    JsonArray group = new JsonArray();
    for (Album album : touched) {
      group.add(albumJson(album));
    }
    // Albums first, so the photo's group_ids find them on the device.
    message.add("group", group);
    JsonArray photoList = new JsonArray();
    photoList.add(photoJson(photo, true));
    message.add("photos", photoList);
    JsonArray progress = new JsonArray();
    progress.add(sourceJson(source));
    message.add("progress", progress);
    publish(source.userId, GSON.toJson(message));
    return photo;
  }

  /** Pushes the source's current state (a "progress" message) to its owner. */
  public synchronized void sourceChanged(Source source) {
    JsonArray progress = new JsonArray();
    progress.add(sourceJson(source));
    JsonObject message = new JsonObject();
    message.add("progress", progress);
    publish(source.userId, GSON.toJson(message));
  }

  /** Pushes a message (JSON text) to the user's channel; waiting polls answer at once. */
  public synchronized Message publish(String userId, String json) {
    ByteArrayOutputStream deflated = new ByteArrayOutputStream();
    try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
      out.write(json.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    Message message = new Message(userId, tick(), json,
        Base64.getEncoder().encodeToString(deflated.toByteArray()));
    pushed.add(message);
    notifyAll();
    return message;
  }

  /**
   * Waits until a PubNub poll is waiting on the user's channel, so that anything published from
   * then on reaches that subscriber. Returns whether one came within the time.
   */
  public synchronized boolean awaitSubscriber(String userId, long timeoutMillis)
      throws InterruptedException {
    long deadline = System.currentTimeMillis() + timeoutMillis;
    while (mWaiting.getOrDefault(userId, 0) == 0) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return false;
      }
      wait(left);
    }
    return true;
  }

  // ---- HTTP ----

  /** An answer worked out under the lock and sent after it. */
  private static final class Reply {
    final int status;
    final String type;
    final byte[] body;
    final Map<String, String> headers = new HashMap<String, String>();

    Reply(int status, String type, byte[] body) {
      this.status = status;
      this.type = type;
      this.body = body;
    }

    Reply header(String name, String value) {
      headers.put(name, value);
      return this;
    }
  }

  private void handle(HttpExchange exchange) {
    try {
      Request request = new Request(exchange);
      Reply reply;
      synchronized (this) {
        reply = route(request);
      }
      for (Map.Entry<String, String> header : reply.headers.entrySet()) {
        exchange.getResponseHeaders().set(header.getKey(), header.getValue());
      }
      request.send(reply.status, reply.type, reply.body);
    } catch (Exception e) {
      e.printStackTrace();
      try {
        exchange.sendResponseHeaders(500, -1);
      } catch (IOException ignored) {
        // The answer was already under way.
      }
      exchange.close();
    }
  }

  private static boolean is(Request r, String method, String... pattern) {
    if (!r.method.equals(method) || r.path.size() != pattern.length) {
      return false;
    }
    for (int i = 0; i < pattern.length; i++) {
      if (!pattern[i].equals("*") && !pattern[i].equals(r.path.get(i))) {
        return false;
      }
    }
    return true;
  }

  private Reply route(Request r) throws Exception {
    if (is(r, "GET", "legal", "eula.version.txt")) {
      return text(200, "text/plain; charset=utf-8", mEulaVersion + "\n");
    }
    if (is(r, "GET", "legal", "eula.htm")) {
      return html(200, "End User License Agreement",
          "<p>Version " + mEulaVersion + " of the terms for using FireDrill.</p>");
    }
    if (is(r, "GET", "subscribe", "*", "*", "0", "*")) {
      return subscribe(r);
    }
    if (is(r, "GET", "static", "icons", "*")) {
      return icon(r.path.get(2));
    }
    if (is(r, "GET", "media", "*", "*")) {
      Photo photo = photos.get(r.path.get(1));
      return photo == null ? json(404, error("not_found", "No such photo"))
          : new Reply(200, photo.contentType, photo.data);
    }
    if (r.path.size() > 0 && r.path.get(0).equals("fd") || is(r, "GET", "internal", "accounts")) {
      return web(r);
    }

    // Requests made with the app's client credentials.
    if (is(r, "POST", "oauth2", "access_token") || is(r, "POST", "api", "0", "users", "create")
        || is(r, "POST", "api", "0", "users", "*", "create")
        || is(r, "POST", "api", "0", "users", "*", "reset_password")) {
      String[] client = r.basic();
      if (client == null || !client[1].equals(CLIENTS.get(client[0]))) {
        return json(401, error("unauthorized_client", "Unknown client"));
      }
      return appRequest(r);
    }

    // Requests made with a user's token. The photo endpoints answer 403 to a bad one.
    if (r.path.size() < 2 || !r.path.get(0).equals("api") || !r.path.get(1).equals("0")) {
      return json(404, error("not_found", "No such resource"));
    }
    String token = r.bearer();
    User user = token == null ? null : users.get(tokens.getOrDefault(token, ""));
    boolean photoEndpoint = r.path.size() > 2
        && (r.path.get(2).equals("group") || r.path.get(2).equals("photo"));
    if (user == null) {
      return json(photoEndpoint ? 403 : 401, error("invalid_token", "Unknown or expired token"));
    }
    return photoEndpoint ? photoRequest(r, user) : userRequest(r, user);
  }

  private Reply appRequest(Request r) {
    if (r.path.get(0).equals("oauth2")) {
      if (!"password".equals(r.param("grant_type"))) {
        return json(400, error("unsupported_grant_type", "Only password grants are supported"));
      }
      User user = findUser(r.param("username"));
      if (user == null || !user.password.equals(r.param("password"))) {
        return json(400, error("access_denied", "Wrong login or password"));
      }
      JsonObject answer = new JsonObject();
      answer.addProperty("access_token", issueToken(user));
      answer.addProperty("token_type", "bearer");
      return json(200, answer);
    }
    if (r.path.size() == 4) {
      // users/create: a temporary user with a generated login and password.
      User user = new User(nextId());
      user.login = "guest-" + randomHex(6);
      user.password = randomHex(10);
      user.email = "";
      user.name = "";
      user.temporary = true;
      user.eulaVersion = r.intParam("eula_version", 0);
      users.put(user.id, user);
      JsonObject answer = userJson(user);
      answer.addProperty("password", user.password);
      return json(200, answer);
    }
    String login = r.path.get(3);
    if (r.path.get(4).equals("create")) {
      if (!EMAIL.matcher(login).matches()) {
        return json(200, error("invalid_email", "Not a valid email address"));
      }
      if (findUser(login) != null) {
        return json(200, error("account_exists", "An account with this address exists"));
      }
      User user = addUser(login, r.param("password"), r.param("name"));
      user.eulaVersion = r.intParam("eula_version", 0);
      return json(200, userJson(user));
    }
    // users/<email>/reset_password
    User user = findUser(login);
    if (user == null || user.temporary) {
      return json(200, error("invalid_email", "No account uses this address"));
    }
    mails.add(new Mail(user.id, user.email, "reset_password"));
    return json(200, new JsonObject());
  }

  private Reply userRequest(Request r, User user) {
    if (is(r, "GET", "api", "0", "users", "me")) {
      return json(200, userJson(user));
    }
    if (is(r, "POST", "api", "0", "users", "me")) {
      return updateUser(r, user);
    }
    if (is(r, "DELETE", "api", "0", "users", "me")) {
      for (Source source : sourcesOf(user)) {
        removeSource(source);
      }
      users.remove(user.id);
      tokens.values().removeIf(id -> id.equals(user.id));
      mSessions.values().removeIf(id -> id.equals(user.id));
      return json(200, new JsonObject());
    }
    if (is(r, "POST", "api", "0", "users", "me", "email")) {
      String to = r.param("destination_email");
      if (to == null || !EMAIL.matcher(to).matches()) {
        return json(200, error("invalid_email", "Not a valid email address"));
      }
      mails.add(new Mail(user.id, to, r.param("type")));
      return json(200, new JsonObject());
    }
    if (is(r, "POST", "api", "0", "users", "me", "ping")) {
      JsonObject answer = new JsonObject();
      answer.addProperty("eula_version", user.eulaVersion);
      JsonArray errors = new JsonArray();
      for (Source source : sourcesOf(user)) {
        if (source.hasError) {
          errors.add(source.id);
        }
      }
      answer.add("aggregation_errors", errors);
      return json(200, answer);
    }
    if (is(r, "POST", "api", "0", "users", "me", "analytics")) {
      JsonObject data;
      try {
        data = JsonParser.parseString(String.valueOf(r.param("data"))).getAsJsonObject();
      } catch (RuntimeException e) {
        return json(400, error("invalid_request", "data is not a JSON object"));
      }
      if (data.has("albums")) {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("albums").entrySet()) {
          user.albumViews.merge(e.getKey(), count(e.getValue(), "c"), Long::sum);
        }
      }
      if (data.has("photos")) {
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("photos").entrySet()) {
          user.photoViews.merge(e.getKey(), count(e.getValue(), "c"), Long::sum);
          user.photoMillis.merge(e.getKey(), count(e.getValue(), "d"), Long::sum);
        }
      }
      return json(200, new JsonObject());
    }
    if (is(r, "GET", "api", "0", "users", "me", "account")) {
      JsonArray list = new JsonArray();
      for (Source source : sourcesOf(user)) {
        list.add(sourceJson(source));
      }
      JsonObject answer = new JsonObject();
      answer.add("account", list);
      return json(200, answer);
    }
    if (is(r, "POST", "api", "0", "users", "me", "account")) {
      return uploaderSource(r, user);
    }
    if (is(r, "DELETE", "api", "0", "users", "me", "account", "*")
        || is(r, "POST", "api", "0", "users", "me", "account", "*", "upload")) {
      Source source = sources.get(r.path.get(5));
      if (source == null || !source.userId.equals(user.id)) {
        return json(404, error("not_found", "No such source"));
      }
      if (r.method.equals("POST")) {
        return upload(r, source);
      }
      removeSource(source);
      JsonArray progress = new JsonArray();
      for (Source s : sourcesOf(user)) {
        progress.add(sourceJson(s));
      }
      JsonObject message = new JsonObject();
      message.add("progress", progress);
      publish(user.id, GSON.toJson(message));
      return json(200, new JsonObject());
    }
    if (is(r, "GET", "api", "0", "aggregators")) {
      JsonObject answer = new JsonObject();
      answer.add("aggregators", mAggregators.deepCopy());
      return json(200, answer);
    }
    return json(404, error("not_found", "No such resource"));
  }

  private Reply updateUser(Request r, User user) {
    String newEmail = r.param("new_email");
    String login = r.param("login");
    String password = r.param("password");
    boolean emailChange = newEmail != null && !newEmail.equalsIgnoreCase(user.email);
    boolean loginChange = login != null && !login.equals(user.login);
    List<String> errors = new ArrayList<String>();
    if (emailChange && !EMAIL.matcher(newEmail).matches()) {
      errors.add("invalid_email_address");
    } else if (emailChange && taken(newEmail, user) || loginChange && taken(login, user)) {
      errors.add("email_address_taken");
    }
    if ((emailChange || loginChange || password != null)
        && !user.password.equals(r.param("current_password"))) {
      errors.add("invalid_password");
    }
    if (!errors.isEmpty()) {
      JsonObject answer = new JsonObject();
      answer.add("errors", GSON.toJsonTree(errors));
      return json(200, answer);
    }
    if (emailChange) {
      user.email = newEmail;
    }
    if (loginChange) {
      user.login = login;
    }
    if (password != null) {
      user.password = password;
    }
    if (r.param("name") != null) {
      user.name = r.param("name");
    }
    user.eulaVersion = r.intParam("eula_version", user.eulaVersion);
    if (user.temporary && !user.email.isEmpty()) {
      user.temporary = false;
    }
    JsonArray list = new JsonArray();
    list.add(userJson(user));
    JsonObject message = new JsonObject();
    message.add("user", list);
    publish(user.id, GSON.toJson(message));
    return json(200, userJson(user));
  }

  private boolean taken(String loginOrEmail, User except) {
    User other = findUser(loginOrEmail);
    return other != null && other != except;
  }

  /** Creates or returns the uploader source of the device with this rid. */
  private Reply uploaderSource(Request r, User user) {
    String rid = r.param("rid");
    if (rid == null || rid.isEmpty()) {
      return json(400, error("invalid_request", "rid is missing"));
    }
    Source source = null;
    for (Source s : sourcesOf(user)) {
      if (rid.equals(s.rid)) {
        source = s;
      }
    }
    if (source == null) {
      String type = r.param("type") != null ? r.param("type") : "android";
      source = new Source(nextId(), user.id, type, rid);
      source.name = type.substring(0, 1).toUpperCase() + type.substring(1);
      sources.put(source.id, source);
    }
    if (r.param("login") != null) {
      source.login = r.param("login");
    }
    return json(200, sourceJson(source));
  }

  private Reply upload(Request r, Source source) {
    Request.Part data = r.parts.get("data");
    if (data == null) {
      return json(200, error("invalid_request", "The upload has no data part"));
    }
    List<String> albumTitles = new ArrayList<String>();
    Request.Part metadata = r.parts.get("metadata");
    if (metadata != null) {
      try {
        JsonObject meta = JsonParser.parseString(metadata.text()).getAsJsonObject();
        if (meta.has("albums")) {
          for (JsonElement title : meta.getAsJsonArray("albums")) {
            albumTitles.add(title.getAsString());
          }
        }
      } catch (RuntimeException e) {
        return json(200, error("invalid_metadata", "metadata is not a JSON object"));
      }
    }
    String title = data.filename != null ? data.filename.replaceFirst("\\.[^.]*$", "") : "";
    if (addPhoto(source, albumTitles, title, data.data, now()) == null) {
      return json(200, error("unsupported_media_type", "The data is not an image"));
    }
    return json(200, new JsonObject());
  }

  private void removeSource(Source source) {
    photos.values().removeIf(p -> p.sourceId.equals(source.id));
    albums.values().removeIf(a -> a.sourceId.equals(source.id));
    sources.remove(source.id);
  }

  private Reply photoRequest(Request r, User user) {
    boolean groups = "true".equals(r.param("include_groups"));
    if (is(r, "GET", "api", "0", "group")) {
      List<Album> list = byId(albums.values(), a -> a.id).stream()
          .filter(a -> a.userId.equals(user.id)).collect(Collectors.toList());
      JsonArray items = new JsonArray();
      int page = r.intParam("page", 0);
      int size = r.intParam("pagesize", 50);
      if (page < 0 || size <= 0) {
        return json(400, error("invalid_request", "Bad page or pagesize"));
      }
      for (Album album : page(list, page, size)) {
        items.add(albumJson(album));
      }
      return listing(r, "group", list.size(), items);
    }
    List<Photo> list;
    int page;
    int size;
    if (is(r, "GET", "api", "0", "group", "*")) {
      String albumId = r.path.get(3);
      Album album = albums.get(albumId);
      if (!albumId.equals("nil") && (album == null || !album.userId.equals(user.id))) {
        return json(404, error("not_found", "No such album"));
      }
      list = photosOf(user).stream()
          .filter(p -> albumId.equals("nil") ? p.albumIds.isEmpty() : p.albumIds.contains(albumId))
          .collect(Collectors.toList());
      page = r.intParam("page", 0);
      size = r.intParam("pagesize", 50);
    } else if (is(r, "GET", "api", "0", "photo", "by_page", "*", "*")) {
      list = photosOf(user);
      if ("newest".equals(r.param("order"))) {
        Collections.reverse(list);
      }
      try {
        page = Integer.parseInt(r.path.get(4)) - 1;
        size = Integer.parseInt(r.path.get(5));
      } catch (NumberFormatException e) {
        page = -1;
        size = 0;
      }
    } else {
      return json(404, error("not_found", "No such resource"));
    }
    if (page < 0 || size <= 0) {
      return json(400, error("invalid_request", "Bad page or pagesize"));
    }
    JsonArray items = new JsonArray();
    for (Photo photo : page(list, page, size)) {
      items.add(photoJson(photo, groups));
    }
    return listing(r, "media_dicts", list.size(), items);
  }

  /** {"count":N,"<key>":[...]} with an ETag of its content; 304 when the client has it. */
  private Reply listing(Request r, String key, int count, JsonArray items) {
    JsonObject answer = new JsonObject();
    answer.addProperty("count", count);
    answer.add(key, items);
    byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
    String etag = "\"" + hash(body) + "\"";
    if (etag.equals(r.header("If-None-Match"))) {
      return new Reply(304, null, null).header("ETag", etag);
    }
    return new Reply(200, "application/json", body).header("ETag", etag);
  }

  /** The link flow of AddSourceActivity's WebView, and the internal accounts page. */
  private Reply web(Request r) {
    if (is(r, "GET", "fd", "session_login")) {
      String token = r.bearer();
      User user = token == null ? null : users.get(tokens.getOrDefault(token, ""));
      if (user == null) {
        return html(401, "Not signed in", "<p>Sign in to the app first.</p>");
      }
      String session = randomHex(16);
      mSessions.put(session, user.id);
      String next = r.param("next") != null ? r.param("next") : "/";
      return new Reply(302, null, null).header("Location", absolute(next))
          .header("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
    }
    String session = r.cookie("sessionid");
    User user = session == null ? null : users.get(mSessions.getOrDefault(session, ""));
    if (is(r, "GET", "fd", "link", "*")) {
      String type = r.path.get(2);
      String done = BASE_URL + "fd/link/" + encode(type) + "/done";
      if (user == null) {
        return redirect(done, false, "Please sign in first");
      }
      String login = r.param("login");
      if (login == null) {
        login = !user.email.isEmpty() ? user.email : user.login;
      }
      Source source = linkSource(user, type, login);
      if (source == null) {
        return redirect(done, false, "Unknown service");
      }
      return redirect(done, true, source.name + " is linked");
    }
    if (is(r, "GET", "fd", "link", "*", "done")) {
      String message = r.param("message") != null ? Request.decode(r.param("message"),
          StandardCharsets.UTF_8) : "";
      return html(200, "1".equals(r.param("success")) ? "Done" : "Not linked",
          "<p>" + escape(message) + "</p>");
    }
    if (is(r, "GET", "internal", "accounts")) {
      if (user == null) {
        return html(401, "Not signed in", "<p>Sign in to the app first.</p>");
      }
      StringBuilder list = new StringBuilder("<ul>");
      for (Source source : sourcesOf(user)) {
        list.append("<li>").append(escape(source.id + " " + source.type + " " + source.name
            + " (" + source.login + ")")).append("</li>");
      }
      return html(200, "Accounts of " + escape(user.login), list.append("</ul>").toString());
    }
    return html(404, "Not found", "");
  }

  /** The link flow's end: a URL whose last segment is "done". AddSourceActivity decodes the
   * message twice (getQueryParameter, then URLDecoder), so it is encoded twice. */
  private static Reply redirect(String done, boolean success, String message) {
    String location = done + "?success=" + (success ? 1 : 0) + "&message="
        + encode(encode(message));
    return new Reply(302, null, null).header("Location", location);
  }

  /** A solid square PNG of the requested size in a colour worked out from the type. */
  private static Reply icon(String file) throws IOException {
    Matcher m = ICON.matcher(file);
    int size = m.matches() && m.group(2).length() < 5 ? Integer.parseInt(m.group(2)) : 0;
    if (size < 1 || size > 1024) {
      return json(404, error("not_found", "No such icon"));
    }
    int rgb = Color.HSBtoRGB((m.group(1).hashCode() & 0xffff) / 65536f, 0.6f, 0.85f);
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < size; y++) {
      for (int x = 0; x < size; x++) {
        image.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return new Reply(200, "image/png", out.toByteArray());
  }

  /** A PubNub subscribe poll: [[message, ...], "<next timetoken>"]. */
  private Reply subscribe(Request r) throws InterruptedException {
    // The subscribe key in the second path segment is never checked here, unlike PubNub, which
    // rejects an unknown key. A channel that does not have the five-part user form maps to the
    // empty user id, so such a poll can only receive messages published for that id.
    String[] channel = r.path.get(2).split("/");
    String userId = channel.length == 5 && channel[3].equals("0") && channel[4].equals("user")
        ? channel[2] : "";
    long since;
    try {
      since = Long.parseLong(r.path.get(4));
    } catch (NumberFormatException e) {
      return json(400, GSON.toJsonTree(List.of(0, "Invalid Timetoken")));
    }
    JsonArray messages = new JsonArray();
    if (since != 0) {
      // A timetoken of 0 only asks for the current one; otherwise wait for newer messages.
      long deadline = System.currentTimeMillis() + pollWaitMillis;
      mWaiting.merge(userId, 1, Integer::sum);
      notifyAll();
      try {
        while (!mStopped) {
          for (Message message : pushed) {
            if (message.userId.equals(userId) && message.timetoken > since) {
              messages.add(message.data);
            }
          }
          long left = deadline - System.currentTimeMillis();
          if (messages.size() > 0 || left <= 0) {
            break;
          }
          wait(left);
        }
      } finally {
        mWaiting.merge(userId, -1, Integer::sum);
      }
    }
    JsonArray answer = new JsonArray();
    answer.add(messages);
    answer.add(Long.toString(tick()));
    return json(200, answer);
  }

  // ---- JSON shapes the app reads ----

  /** GemstoneAccount.updateFromJSON / updateFromJson: no nulls, no password. */
  private static JsonObject userJson(User user) {
    JsonObject o = new JsonObject();
    o.addProperty("user_id", user.id);
    o.addProperty("login", user.login);
    o.addProperty("email", user.email);
    o.addProperty("name", user.name);
    o.addProperty("eula_version", user.eulaVersion);
    o.addProperty("needs_confirmation", false);
    return o;
  }

  /** ConnectedSource.fromJSON. */
  private JsonObject sourceJson(Source source) {
    JsonObject o = new JsonObject();
    o.addProperty("id", source.id);
    o.addProperty("type", source.type);
    o.addProperty("name", source.name);
    o.addProperty("login", source.login);
    o.addProperty("rid", source.rid);
    o.addProperty("is_aggregator", source.isAggregator);
    o.addProperty("aggregated", source.aggregated);
    o.addProperty("has_error", source.hasError);
    o.addProperty("has_total", source.hasTotal);
    o.addProperty("percent", source.percent);
    o.addProperty("total_photos", photos.values().stream()
        .filter(p -> p.sourceId.equals(source.id)).count());
    o.addProperty("total_groups", albums.values().stream()
        .filter(a -> a.sourceId.equals(source.id)).count());
    o.addProperty("last_sync_time", source.lastSyncTime);
    return o;
  }

  /** AlbumSync.fromJson. The cover is the album's earliest photo; an empty album has none. */
  private JsonObject albumJson(Album album) {
    Source source = sources.get(album.sourceId);
    List<Photo> inAlbum = byTime(photos.values().stream()
        .filter(p -> p.albumIds.contains(album.id)).collect(Collectors.toList()));
    JsonObject o = new JsonObject();
    o.addProperty("id", album.id);
    o.addProperty("ctime", album.ctime);
    o.addProperty("title", album.title);
    o.addProperty("source_type", source.type);
    o.addProperty("source_name", source.name);
    if (!inAlbum.isEmpty()) {
      JsonObject cover = new JsonObject();
      cover.add("sizes", sizes(inAlbum.get(0)));
      o.add("cover_photo", cover);
    }
    StringBuilder content = new StringBuilder(album.id + ":" + album.title);
    for (Photo photo : inAlbum) {
      content.append(':').append(photo.id);
    }
    o.addProperty("etag", hash(content.toString().getBytes(StandardCharsets.UTF_8)));
    o.addProperty("source_id", album.sourceId);
    return o;
  }

  /** PhotoSync.fromJson. */
  private JsonObject photoJson(Photo photo, boolean groups) {
    JsonObject o = new JsonObject();
    o.addProperty("id", photo.id);
    o.addProperty("title", photo.title);
    o.addProperty("ctime", photo.ctime);
    o.add("sizes", sizes(photo));
    o.addProperty("source_name", sources.get(photo.sourceId).name);
    if (photo.url != null) {
      o.addProperty("url", photo.url);
    }
    o.addProperty("timeline_skip", photo.timelineSkip);
    if (groups) {
      o.add("group_ids", GSON.toJsonTree(photo.albumIds));
    }
    o.addProperty("source_id", photo.sourceId);
    return o;
  }

  /** [[width, height, url]]: the stored image, served at that url. */
  private static JsonArray sizes(Photo photo) {
    String ext = photo.contentType.substring(photo.contentType.indexOf('/') + 1);
    JsonArray size = new JsonArray();
    size.add(photo.width);
    size.add(photo.height);
    size.add(BASE_URL + "media/" + photo.id + "/" + photo.width + "x" + photo.height + "." + ext);
    JsonArray sizes = new JsonArray();
    sizes.add(size);
    return sizes;
  }

  // ---- helpers ----

  private JsonObject aggregator(String type) {
    for (JsonElement e : mAggregators) {
      if (e.getAsJsonObject().get("type").getAsString().equals(type)) {
        return e.getAsJsonObject();
      }
    }
    return null;
  }

  private List<Source> sourcesOf(User user) {
    return byId(sources.values(), s -> s.id).stream().filter(s -> s.userId.equals(user.id))
        .collect(Collectors.toList());
  }

  /** The user's photos, oldest first. */
  private List<Photo> photosOf(User user) {
    return byTime(photos.values().stream().filter(p -> p.userId.equals(user.id))
        .collect(Collectors.toList()));
  }

  /** In the order they were made (ids count up). */
  private static <T> List<T> byId(Collection<T> items, Function<T, String> id) {
    List<T> list = new ArrayList<T>(items);
    list.sort(Comparator.comparingLong(item -> Long.parseLong(id.apply(item))));
    return list;
  }

  private static List<Photo> byTime(List<Photo> list) {
    list.sort(Comparator.comparingLong((Photo p) -> p.ctime)
        .thenComparingLong(p -> Long.parseLong(p.id)));
    return list;
  }

  private static <T> List<T> page(List<T> list, int page, int size) {
    long from = (long) page * size;
    if (from >= list.size()) {
      return new ArrayList<T>();
    }
    return list.subList((int) from, (int) Math.min(list.size(), from + size));
  }

  /** Reads the size and type of an image; false when no reader knows the bytes. */
  private static boolean readImage(byte[] data, Photo photo) {
    try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
      Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
      if (!readers.hasNext()) {
        return false;
      }
      ImageReader reader = readers.next();
      try {
        reader.setInput(in);
        photo.width = reader.getWidth(0);
        photo.height = reader.getHeight(0);
        photo.contentType = reader.getOriginatingProvider().getMIMETypes()[0];
      } finally {
        reader.dispose();
      }
      return photo.width > 0 && photo.height > 0;
    } catch (IOException | RuntimeException e) {
      return false;
    }
  }

  private static long count(JsonElement node, String key) {
    JsonObject o = node.getAsJsonObject();
    return o.has(key) ? o.get(key).getAsLong() : 0;
  }

  private synchronized String nextId() {
    return Long.toString(mNextId++);
  }

  /** PubNub-style timetokens: strictly increasing, in 100 ns units of the clock. */
  private synchronized long tick() {
    mClock = Math.max(mClock + 1, System.currentTimeMillis() * 10000L);
    return mClock;
  }

  private static long now() {
    return System.currentTimeMillis() / 1000;
  }

  private static String absolute(String url) {
    return url.startsWith("http://") || url.startsWith("https://") ? url
        : BASE_URL + url.replaceFirst("^/+", "");
  }

  private static String randomHex(int bytes) {
    byte[] data = new byte[bytes];
    RANDOM.nextBytes(data);
    StringBuilder hex = new StringBuilder();
    for (byte b : data) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static String hash(byte[] data) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
      StringBuilder hex = new StringBuilder();
      for (int i = 0; i < 8; i++) {
        hex.append(String.format("%02x", digest[i]));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  private static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  private static JsonObject error(String error, String description) {
    JsonObject o = new JsonObject();
    o.addProperty("error", error);
    o.addProperty("error_description", description);
    return o;
  }

  private static Reply json(int status, JsonElement body) {
    return new Reply(status, "application/json",
        GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  private static Reply text(int status, String type, String body) {
    return new Reply(status, type, body.getBytes(StandardCharsets.UTF_8));
  }

  private static Reply html(int status, String title, String body) {
    return text(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title>" + title
        + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
  }
}
