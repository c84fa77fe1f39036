package me.lorlato.sdk.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;

import me.lorlato.api.KPManager;
import me.lorlato.api.KPSettings;
import me.lorlato.sdk.cookie.KPCookieStore;
import me.lorlato.sdk.cookie.MemoryCookieStore;
import me.lorlato.sdk.http.Request;
import me.lorlato.sdk.http.SignedPostRequest;
import me.lorlato.sdk.util.Base64Encoder;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles session operations and sending requests to the Kiip API
 */
public final class SessionClient implements Request.ResponseCallback {

  /** The rewards service's base address; the system property rewards.api.base points it elsewhere. */
  private static final String BASE_URL =
      System.getProperty("rewards.api.base", "https://api.kiip.me/1.0");

  private final DefaultHttpClient httpClient;
  private final Context context;

  private final KPCookieStore cookieStore = new MemoryCookieStore();

  private KPSettings settings;
  private String userAgent;
  public String orientation;
  public String sessionToken;
  private boolean isRooted;

  private String objectId;

  private AppStats appStats;
  private JsonStore jsonStore;

  /**
   * Default contructor
   */
  public SessionClient(Context context, KPSettings settings) {
    // The Context is kept for the life of this client and is read again on every startSession and
    // version lookup.
    this.context = context;
    this.settings = settings;

    appStats = new AppStats(context);
    jsonStore = new JsonStore(context);
    // loadUdid reads jsonStore, so jsonStore must be assigned before this call.
    objectId = loadUdid(context);
    isRooted = RootDetector.isRooted(context);

    final HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, HTTP.DEFAULT_CONTENT_CHARSET);
    // With Expect: 100-continue the client sends headers first and waits for the server before
    // sending the POST body.
    HttpProtocolParams.setUseExpectContinue(params, true);

    // set socket timeout in milliseconds
    final int timeoutSocket = 10000;
    // Both timeouts are 10000 ms, so a stalled connect or read fails after 10 seconds rather than
    // hanging the request.
    HttpConnectionParams.setSoTimeout(params, timeoutSocket);

    // set timeout in milliseconds until a connection is established.
    final int timeoutConnection = 10000;
    HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);

    // set the buffer size
    final int bufferSize = 8192;
    HttpConnectionParams.setSocketBufferSize(params, bufferSize);

    // Setup supported schemes
    final SchemeRegistry supportedSchemes = new SchemeRegistry();

    // Register the "http" protocol scheme, it is required
    // by the default operator to look up socket factories.
    final SocketFactory sf = PlainSocketFactory.getSocketFactory();
    final int port = 80;
    supportedSchemes.register(new Scheme("http", sf, port));

    // Register the "https" protocol scheme, it is required
    // by the default operator to look up socket factories.
    final org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory =
        org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory();
    supportedSchemes.register(new Scheme("https", sslSocketFactory, 443));

    // The thread-safe manager lets several requests share the one DefaultHttpClient at the same
    // time.
    final ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);
    httpClient = new DefaultHttpClient(ccm, params);
    httpClient.setCookieStore(cookieStore);
  }

  /**
   * Updates the User-Agent
   *
   * @param userAgent the new User-Agent
   * @return the SessionClient with the updated userAgent
   */
  public final SessionClient setUserAgent(final String userAgent) {
    this.userAgent = userAgent;
    return this;
  }

  /**
   * Starts a session
   *
   * @param receiver Callback to deal with the server response
   * @param tags tags sent with the request
   */
  public final void startSession(final Callback receiver, final String... tags) {
    final Map<String, String> postData = new HashMap<String, String>();
    // Every request starts with app_key; all but startSession and fetchNotificationLayout also
    // send the current sessionToken.
    postData.put("app_key", settings.appKey);

    // find the connection type
    String connectionType = "None";
    final ConnectivityManager connectivityManager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
    if (activeNetwork != null) {
      switch (activeNetwork.getType()) {
        case ConnectivityManager.TYPE_MOBILE:
          switch (activeNetwork.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
              connectionType = "1xRTT";
              break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
              connectionType = "CDMA";
              break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
              connectionType = "EDGE";
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
              connectionType = "EVDO_0";
              break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
              connectionType = "EVDO_A";
              break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
              connectionType = "GPRS";
              break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
              connectionType = "UMTS";
              break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
              connectionType = "UNKNOWN";
              break;
          }
          break;
        case ConnectivityManager.TYPE_WIFI:
          connectionType = "WIFI";
          break;
        case ConnectivityManager.TYPE_DUMMY:
        default:
          connectionType = "UNKNOWN";
          break;
      }
    }

    postData.put("connection_type", connectionType);
    postData.put("object_id", objectId);
    postData.put("app_version", String.valueOf(getAppVersionCode()));
    postData.put("sdk_version", KPManager.VERSION_NAME);
    // orientation may be null; sendRequest skips null and empty values, so the key is then left
    // out.
    postData.put("orientation", orientation);
    // No tags join to an empty string, which sendRequest also drops.
    postData.put("tags", TextUtils.join(",", tags));

    final Locale locale = Locale.getDefault();
    postData.put("locale", locale.toString());
    // getISO3Country and getISO3Language give three-letter codes, for example "USA" and "eng" for
    // en_US.
    postData.put("country_code", locale.getISO3Country());
    postData.put("language_code", locale.getISO3Language());

    postData.put("is_rooted", String.valueOf(isRooted));
    postData.put("of_apps", TextUtils.join(",", appStats.getApps()));
    postData.put("of_last_logged_in_user", appStats.getLastLoggedInUser());

    // A sessionTimeout of -1 means unset; any other value marks the session as a test and sends it
    // as the frequency.
    if (settings.sessionTimeout != -1) {
      postData.put("test", "true");
      postData.put("frequency", settings.sessionTimeout + "");
    }

    sendRequest(BASE_URL + "/session/start", postData, receiver);
  }

  /**
   * Ends the session
   *
   * @param receiver Callback to deal with the server response
   */
  public final void endSession(final Callback receiver) {
    // Without a token no request is sent and the receiver is never called back.
    if (sessionToken != null) {
      final Map<String, String> postData = new HashMap<String, String>();
      postData.put("app_key", settings.appKey);
      postData.put("session_token", sessionToken);
      sendRequest(BASE_URL + "/session/end", postData, receiver);
    }
  }

  /**
   * Updates the location with the server
   *
   * @param location - lat/lang to update the server with
   * @param receiver Callback to deal with the server response
   */
  public final void updateLocation(final Location location, final Callback receiver) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    // If no session has started, sessionToken is null and the parameter is silently left out.
    postData.put("session_token", sessionToken);
    postData.put("lat", location.getLatitude() + "");
    postData.put("lng", location.getLongitude() + "");
    sendRequest(BASE_URL + "/session/location", postData, receiver);
  }

  /**
   * Sends additional details about a session to the server
   *
   * @param info key value pairs of data to send to the server
   */
  public final void sendSessionInfo(final Map<String, String> info) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("session_token", sessionToken);
    // Keys in info overwrite app_key or session_token when they share a name.
    for (final String key : info.keySet()) {
      postData.put(key, info.get(key));
    }
    // No receiver is passed, so the outcome is never reported to the caller.
    sendRequest(BASE_URL + "/session/info", postData, null);
  }

  /**
   * Campaign unlocks an achievement via the server
   *
   * @param achievementId Id of the achievement to unlock
   * @param receiver Callback to deal with the server response
   * @param tags tags sent with the request
   */
  public final void unlockAchievement(
      final String achievementId, final Callback receiver, final String... tags) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("session_token", sessionToken);
    postData.put("achievement_id", achievementId);
    postData.put("orientation", orientation);
    postData.put("tags", TextUtils.join(",", tags));
    sendRequest(BASE_URL + "/achievement/unlock", postData, receiver);
  }

  /**
   * Campaign submits a score for a leaderboard via the server
   *
   * @param leaderboardId Id of the leaderboard
   * @param score Score to the leaderboard
   * @param receiver Callback to deal with the server response
   * @param tags tags sent with the request
   */
  public final void submitScore(
      final String leaderboardId,
      final int score,
      final Callback receiver,
      final String... tags) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("session_token", sessionToken);
    postData.put("leaderboard_id", leaderboardId);
    postData.put("score", score + "");
    postData.put("orientation", orientation);
    postData.put("tags", TextUtils.join(",", tags));
    sendRequest(BASE_URL + "/leaderboard/score", postData, receiver);
  }

  /**
   * Fetches the active campaigns via the server
   *
   * @param receiver Callback to deal with the server response
   */
  public final void fetchActivePromos(final Callback receiver) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("session_token", sessionToken);
    sendRequest(BASE_URL + "/promo/active", postData, receiver);
  }

  /**
   * Sends an event together with its notification and fullscreen timing details to the server
   *
   * @param type Event type
   * @param reward Reward object
   */
  public final void saveEvent(final String type, final Reward reward) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("session_token", sessionToken);
    postData.put("type", type);
    postData.put("reward_id", reward.getId());
    // notification_time is sent only when it is above zero; a time of 0 is left out.
    if (type.equals("notification_did_show") && reward.getNotificationTime() > 0) {
      postData.put("notification_time", String.valueOf(reward.getNotificationTime()));
    } else if (type.equals("fullscreen_will_show")) {
      postData.put("clicked", String.valueOf(reward.isClicked()));
    } else if (type.equals("fullscreen_did_show")) {
      // When the notification was clicked, its time is not sent with the fullscreen event.
      if (!reward.isClicked() && reward.getNotificationTime() > 0) {
        postData.put("notification_time", String.valueOf(reward.getNotificationTime()));
      }
      postData.put("fullscreen_time", String.valueOf(reward.getFullscreenTime()));
    }
    // Any type other than the three handled above sends only the base fields.
    sendRequest(BASE_URL + "/event/save", postData, null);
  }

  /**
   * Fetches the notification layout json from the Kiip API
   *
   * @param receiver Callback to deal with the server response
   */
  public final void fetchNotificationLayout(final Callback receiver) {
    final Map<String, String> postData = new HashMap<String, String>();
    postData.put("app_key", settings.appKey);
    postData.put("object_id", objectId);
    sendRequest(BASE_URL + "/notification/layout", postData, receiver);
  }

  /**
   * Generic, private send request used by public API calls
   *
   * @param url fully qualified URL
   * @param parameters a Map wih request parameters
   * @param receiver the Callback to handle server calls
   */
  private void sendRequest(
      final String url, final Map<String, String> parameters, final Callback receiver) {

    // Each call builds a new signed request but shares the one httpClient and cookieStore, so
    // cookies carry across calls.
    final SignedPostRequest request =
        new SignedPostRequest(httpClient, url, settings.appKey, settings.appSecret, cookieStore);
    request.setHeader("User-Agent", userAgent);

    if (parameters != null) {
      for (final String key : parameters.keySet()) {
        // Empty and null keys and values are dropped instead of sent as empty fields.
        if (key == null || key.length() == 0) {
          continue;
        }

        final String value = parameters.get(key);
        if (value == null || value.length() == 0) {
          continue;
        }
        request.addPostParam(key, parameters.get(key));
      }
    }

    request.setCallback(this);
    // The receiver travels as the request tag so the shared listener methods below can find it
    // again.
    request.setTag(receiver);
    request.execute();
  }

  /**
   * Api handler for completed server calls
   *
   * @param response valid kiip HTTPResponse from the server
   */
  @Override
  public final void onSuccess(final Request response) {
    final InputStream inputStream = response.getContentStream();

    JSONObject json;
    // A null, empty or malformed body throws here and is reported as "Error parsing JSON".
    try {
      // The "\A" delimiter makes Scanner return the whole stream as one token.
      final String input = inputStream == null ? null : new Scanner(inputStream).useDelimiter("\\A").next();
      json = new JSONObject(input);
    } catch (final Exception e) {
      SessionClient.notifyError(response, new Throwable("Error parsing JSON"));
      return;
    }

    // success is checked before error, so a body with both set counts as success.
    if (json.optBoolean("success")) {
      final Callback receiver = (Callback) response.getTag();
      if (receiver != null) {
        receiver.onSuccess(json);
      }
    } else if (json.optBoolean("error")) {
      SessionClient.notifyError(response, new Throwable(json.optString("message")));
    } else {
      SessionClient.notifyError(response, new Throwable("Invalid server reponse"));
    }
  }

  /**
   * Api handler for failed server calls
   *
   * @param response valid kiip HTTPResponse from the server
   */
  @Override
  public final void onFailure(final Request response) {
    SessionClient.notifyError(response, response.getError());
  }

  /**
   * Notifies the request's Callback of an error
   *
   * @param response valid kiip HTTPResponse from the server
   * @param errorPayload any thrown exception
   */
  private static void notifyError(final Request response, final Throwable errorPayload) {
    // body stays null only if building it throws; the receiver then gets a Response with a null
    // body.
    JSONObject body = null;
    try {
      body = new JSONObject();
      body.put("error", true);
      body.put("message", errorPayload.getMessage());
    } catch (final Exception ignore) {
    }

    final Callback receiver = (Callback) response.getTag();
    if (receiver != null) {
      // The error carries the HTTP status code of the request together with the message.
      receiver.onError(new Response<JSONObject>(response.getStatusCode(), body));
    }
  }

  /**
   * Returns the applications version code
   *
   * @return applications version code
   */
  private int getAppVersionCode() {
    // Stays -1 when the package cannot be found, and that -1 is sent as app_version.
    int versionCode = -1;
    final String packageName = context.getPackageName();
    try {
      versionCode =
          context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionCode;
    } catch (final PackageManager.NameNotFoundException exception) {
      Log.e(getClass().getSimpleName(), "Package Version not found", exception);
    }

    return versionCode;
  }

  /**
   * Returns the Android ID, or a stored or newly generated Base64 random ID when the Android ID is
   * missing or invalid.
   *
   * @return a unique ID which identifies the users device
   */
  private final String loadUdid(final Context context) {

    // use Android ID
    String udid =
        Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

    // This one fixed value is treated like a missing ID, the same as null or empty.
    final boolean invalidAnDuplicateId = "9774d56d682e549c".equals(udid);
    if ((udid == null) || (udid.length() == 0) || invalidAnDuplicateId) {

      final JsonStore.Reader store = jsonStore.openReader();
      final String storedUdid;
      try {
        // A stored ID is reused so the generated value stays the same across launches.
        storedUdid = store.optString("udid", null);
      } finally {
        store.close();
      }

      if (storedUdid != null) {
        udid = storedUdid;
      } else {
        // The prefix records whether the Android ID was null ("android-emu-") or empty or the
        // fixed value ("android-gen-").
        final String prefix = (udid == null) ? "android-emu-" : "android-gen-";

        // 16 random bytes encode to 24 Base64 characters; the line breaks the encoder may add are
        // removed.
        final byte[] uuidBytes = new byte[16];
        final Random random = new Random();
        random.nextBytes(uuidBytes);
        udid = prefix + new String(Base64Encoder.encode(uuidBytes)).replace("\r\n", "");

        final JsonStore.Writer writer = jsonStore.openWriter();
        try {
          writer.put("udid", udid);
        } catch (final JSONException ignore) {
        }
        writer.commit();
      }
    }

    return udid;
  }

  /**
   * <p>
   * Callback interface for API calls
   * </p>
   *
   */
  public abstract static class Callback {

    public abstract void onSuccess(final JSONObject json);

    public abstract void onError(final Response<JSONObject> response);
  }

  /**
   * <p>
   * The container class for server responses
   * </p>
   *
   * @param <T> type of the response body
   */
  public static final class Response<T> {

    /**
     * tag is never set or read in this class.
     */
    private String tag = null;
    private int code;
    private T body;

    /**
     * Default constructor
     *
     * @param code of the server response
     * @param body text of the server response
     */
    public Response(final int code, final T body) {
      this.code = code;
      this.body = body;
    }

    /**
     * Returns the result of the HTTP call
     *
     * @return integer value result
     */
    public final int getCode() {
      return code;
    }

    /**
     * Returns the body of the httpClient call
     *
     * @return object body
     */
    public final T getBody() {
      return body;
    }
  }
}
