/*
 * Wraps the Retrofit service with a lazily created session for one stored account. Each public
 * request first calls doLogin, which runs the sign-on exchange in login(name, password) while no
 * username is cached, using the name and password stored for the account. A successful login
 * caches the display name, profile id and image URL. The request methods then put the name and id
 * into URLs and hand-built JSON bodies. The get, upload and addHealth methods turn I/O failures
 * into null, while the comment, like and rename calls let IOException reach the caller.
 */
package sk.fenlevel.gcviewer.services;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import sk.fenlevel.gcviewer.components.DB;
import sk.fenlevel.gcviewer.components.GCViewerApp;
import sk.fenlevel.gcviewer.errors.UserNotLoggedInError;
import sk.fenlevel.gcviewer.models.AccountModel;

public class GarminConnectApi {

    /**
     * Display name from the social profile; null means there is no session yet, and that is what
     * makes doLogin run a login.
     */
    private String mUsername;
    private String mImage;
    /**
     * Profile id sent as the author or liker in comment and like bodies; it stays 0 until a login
     * succeeds.
     */
    private long mSocialID;
    private final GCViewerApp mApp;
    private final long mAccountId;
    private GarminConnectService mService;

    public GarminConnectApi(GCViewerApp app, long accountId, GarminConnectService service) {
        mApp = app;
        mAccountId = accountId;
        mService = service;
    }

    /**
     * An IOException while sending or reading the body is swallowed and yields null, so callers
     * must handle a null string; login failures still throw UserNotLoggedInError.
     */
    public String get(String url) throws IOException, UserNotLoggedInError {
        doLogin();
        String s = null;
        try {
            s = mService.get(url).execute().body().string();
        } catch (IOException e) {
        }

        return s;
    }

    public String getComments(long activityId) throws IOException, UserNotLoggedInError {
        // Needed before building the URL because mUsername is part of the path; the doLogin inside
        // get then does nothing.
        doLogin();
        return get("https://connect.garmin.com/proxy/activitylist-service/activities/commentsById/" + mUsername + "?id=" + activityId + "&maxRownum=100");
    }

    public String addHealth(File file, String responseType) throws UserNotLoggedInError {
        doLogin();
        String s = null;
        try {
            s = mService.addHealth("https://connect.garmin.com/proxy/upload-service-1.1/xml/upload/.fit", RequestBody.create(MediaType.parse("file"), file), responseType).execute().body();
        } catch (IOException e) {
        }

        return s;
    }

    public String postComment(long activityId, String ownerName, String text) throws UserNotLoggedInError, IOException, JSONException {
        doLogin();

        // Only the comment text is escaped, by JSONObject.quote, which also adds the surrounding
        // quotes; ids are written as bare numbers and the display name goes between literal quotes
        // as is.
        return mService.putJson("https://connect.garmin.com/proxy/comment-service/comment/addActivityComment/" + ownerName, "application/json", "{\"authorSocProfilePk\":" + mSocialID + ",\"activityId\":" + activityId + ",\"authorDisplayName\":\"" + mUsername + "\",\"body\":" + JSONObject.quote(text) + "}").execute().body();
    }

    public String addLike(long activityId, String ownerName) throws UserNotLoggedInError, IOException, JSONException {
        doLogin();
        return mService.putJson("https://connect.garmin.com/proxy/comment-service/comment/addActivityLike/" + ownerName, "application/json", "{\"activityId\":" + activityId + ",\"socProfilePk\":" + mSocialID + ",\"displayName\":\"" + mUsername + "\"}").execute().body();
    }

    public String addCommentLike(long commentId, long profileId, String author, String ownerName) throws UserNotLoggedInError, IOException, JSONException {
        doLogin();
        // Unlike addLike, the liker's profile id and name come from the arguments rather than from
        // the cached login.
        return mService.putJson("https://connect.garmin.com/proxy/comment-service/comment/addActivityCommentLike/" + ownerName, "application/json", "{\"activityCommentPk\":" + commentId + ",\"socProfilePk\":" + profileId + ",\"displayName\":\"" + author + "\"}").execute().body();
    }

    public void removeLike(long activityId) throws UserNotLoggedInError, IOException {
        doLogin();
        // Sent as a POST whose X-HTTP-Method-Override header is DELETE; the response status is not
        // read.
        mService.removeLike("https://connect.garmin.com/proxy/comment-service/comment/removeActivityLike/" + activityId, "DELETE").execute();
    }

    public void removeCommentLike(long commentId) throws UserNotLoggedInError, IOException {
        doLogin();
        mService.removeLike("https://connect.garmin.com/proxy/comment-service/comment/removeActivityCommentLike/" + commentId, "DELETE").execute();
    }

    public boolean changeEventType(long activityId, String eventType) throws UserNotLoggedInError, IOException {
        doLogin();
        // Returns true only for a 2xx status; the new value travels as the form field named value.
        return mService.postValue("https://connect.garmin.com/proxy/activity-service-1.2/json/event_type/" + activityId, eventType).execute().isSuccessful();
    }

    public boolean changeCategory(long activityId, String category) throws UserNotLoggedInError, IOException {
        doLogin();
        return mService.postValue("https://connect.garmin.com/proxy/activity-service-1.2/json/type/" + activityId, category).execute().isSuccessful();
    }

    public boolean changeName(long activityId, String name) throws UserNotLoggedInError, IOException {
        doLogin();
        return mService.postValue("https://connect.garmin.com/proxy/activity-service-1.2/json/name/" + activityId, name).execute().isSuccessful();
    }

    public String upload(File file) throws UserNotLoggedInError, IOException {
        doLogin();
        String s = null;
        try {
            // The extension is everything from the last dot of the absolute path, so a file
            // run.fit is posted to the upload path followed by .fit; a path with no dot makes
            // substring(-1) throw.
            s = mService.upload("https://connect.garmin.com/proxy/upload-service-1.1/xml/upload/" + file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")), RequestBody.create(MediaType.parse("file"), file), "text/html").execute().body();
        } catch (IOException e) {
        }
        return s;
    }

    /**
     * Synchronized so concurrent service threads share one login instead of each starting their
     * own. While mUsername is null the credentials are looked up by mAccountId, and login either
     * returns true or throws UserNotLoggedInError.
     */
    private synchronized boolean doLogin() throws UserNotLoggedInError {
        if (mUsername == null) {
            //reload credentials from db
            DB db = DB.initialize(mApp);
            AccountModel account = db.getAccount(mAccountId);
            if (!this.login(account.name, account.password)) {
                if (!this.login(account.name, account.password)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Any exception from doLogin is discarded; callers can tell the outcome only by whether
     * getUsername is non-null afterwards.
     */
    public void login() {
        try {
            doLogin();
        } catch (Exception e) {
            // given login failed twice, not much we can do
        }
    }

    /**
     * Fetches the login page for its lt token, posts the credentials with that token, takes the
     * service ticket from the reply, opens the post-auth page with the ticket and follows
     * redirects, then reads the social profile. Any failure, including a regex that finds nothing,
     * is printed and becomes UserNotLoggedInError, so this never returns false.
     */
    public boolean login(String name, String password) throws UserNotLoggedInError {
        try {
            Call<String> call = mService.loginGet("https://sso.garmin.com/sso/login?service=https://connect.garmin.com/post-auth/login&clientId=GarminConnect&consumeServiceTicket=false");
            String body = call.execute().body();

            // Captures the value attribute after name="lt"; if find() matches nothing, group(1)
            // throws IllegalStateException, which the catch below converts.
            Pattern p = Pattern.compile("name=\"lt\".+value=\"([^\"]+)\"");
            Matcher m = p.matcher(body);
            m.find();
            String lt = m.group(1);

            //submit credentials with the lt token
            call = mService.loginPost("https://sso.garmin.com/sso/login?service=https://connect.garmin.com/post-auth/login&clientId=GarminConnect&consumeServiceTicket=false", name, password, "submit", "true", lt);
            String body1 = call.execute().body();

            //ticket from login resp
            p = Pattern.compile("ticket=([^']+)'");
            m = p.matcher(body1);
            m.find();
            String ticket = m.group(1);

            Response<String> response = mService.loginGet("https://connect.garmin.com/post-auth/login?ticket=" + ticket).execute();

            //follow redirects until a 404 or the modern page is reached
            for (int i = 0; i < 6; i++) {
                if (response.code() == 404) {
                    break;
                }
                String location = response.headers().get("Location");
                if (location == null) {
                    throw new UserNotLoggedInError();
                }
                if (location.contains("modern")) {
                    break;
                }
                call = mService.loginGet(location);
                response = call.execute();
            }

            //verify username
            String s = mService.getUsername().execute().body();
            JSONObject json = new JSONObject(s);
            String backendUsername = json.getString("displayName");
            if (!TextUtils.isEmpty(backendUsername)) {
                this.mUsername = backendUsername;
                this.mSocialID = json.getLong("id");
                this.mImage = json.getString("profileImageUrlLarge");

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        throw new UserNotLoggedInError();
    }

    public String getUsername() {
        return this.mUsername;
    }

    public String getImage() {
        return this.mImage;
    }
}
