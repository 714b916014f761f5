// Stand-in for the client of the academy service (an online sign-in service that can't be had). It
// is the app's bound service as the real client is, but answers from the stand-in's own store
// (ARAcademyStore, a folder under the app's data): accounts made by sign-up and checked at sign-in,
// profiles, drones, runs uploaded by ARAcademyUploader. Each async call is queued on one worker
// thread and answered on it, as a network reply would be; the call returns its request id.
package com.renrinix.arsdk.aracademy;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Patterns;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM.*;

public class ARAcademyManager extends Service
{
    private static final String TAG = "ARAcademyManager";

    private static final String REQUIRED = "10001 This field is required.";
    private static final String USERNAME_TAKEN = "20001 This username is already taken.";
    private static final String EMAIL_MALFORMED = "21001 This email is not valid.";
    private static final String EMAIL_USED = "21002 This email is already used.";
    private static final Pattern PRODUCT_ID = Pattern.compile("product_id=(\\d+)");

    public class LocalBinder extends Binder
    {
        public ARAcademyManager getService()
        {
            return ARAcademyManager.this;
        }
    }

    private interface Work<T>
    {
        T run() throws Exception;
    }

    private interface Reply<T>
    {
        void send(ARACADEMY_ERROR_ENUM error, T result);
    }

    private IBinder binder;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    private final Map<Integer, AtomicBoolean> pending = new ConcurrentHashMap<>();
    private final AtomicInteger lastRequestId = new AtomicInteger();
    /** The signed-in username, null while nobody is signed in. */
    private volatile String username;
    private ARAcademyStore store;

    @Override
    public synchronized IBinder onBind(Intent intent)
    {
        if (binder == null)
        {
            binder = new LocalBinder();
        }
        return binder;
    }

    @Override
    public void onDestroy()
    {
        worker.shutdown();
        super.onDestroy();
    }

    private synchronized ARAcademyStore store()
    {
        if (store == null)
        {
            store = new ARAcademyStore(getFilesDir());
        }
        return store;
    }

    /* ---------------------------------------------------------------- requests */

    private <T> int submit(final Work<T> work, final Reply<T> reply)
    {
        final int id = lastRequestId.incrementAndGet();
        final AtomicBoolean canceled = new AtomicBoolean();
        pending.put(id, canceled);
        try
        {
            worker.execute(() -> {
                ARACADEMY_ERROR_ENUM error = ARACADEMY_OK;
                T result = null;
                try
                {
                    result = canceled.get() ? null : call(work);
                }
                catch (ARAcademyException e)
                {
                    error = e.getError();
                }
                pending.remove(id);
                boolean answeredCanceled = canceled.get();
                reply.send(answeredCanceled ? ARACADEMY_ERROR_REQUEST_CANCELED : error, answeredCanceled ? null : result);
            });
        }
        catch (RejectedExecutionException e)
        {
            pending.remove(id);
            throw new ARAcademyException(ARACADEMY_ERROR_MANAGER);
        }
        return id;
    }

    /** Runs work with the store locked; a failure that is not the service's answer is ARACADEMY_ERROR. */
    private <T> T call(Work<T> work)
    {
        synchronized (ARAcademyStore.LOCK)
        {
            try
            {
                return work.run();
            }
            catch (ARAcademyException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                Log.e(TAG, "academy store failure", e);
                throw new ARAcademyException(ARACADEMY_ERROR);
            }
        }
    }

    /** A request not answered yet is answered ARACADEMY_ERROR_REQUEST_CANCELED. */
    public ARACADEMY_ERROR_ENUM cancelRequest(int requestId)
    {
        AtomicBoolean canceled = pending.get(requestId);
        if (canceled == null)
        {
            return ARACADEMY_ERROR_BAD_PARAMETER;
        }
        canceled.set(true);
        return ARACADEMY_OK;
    }

    public ARACADEMY_ERROR_ENUM cancelAllRequests()
    {
        for (AtomicBoolean canceled : pending.values())
        {
            canceled.set(true);
        }
        return ARACADEMY_OK;
    }

    /* ---------------------------------------------------------------- session */

    public int asyncConnect(final String login, final String password, final ARAcademyConnectionListener listener)
    {
        return submit(() -> signIn(login, password), (e, r) -> {
            if (listener != null) listener.onConnectionResponse(e);
        });
    }

    public ARACADEMY_ERROR_ENUM syncConnect(final String login, final String password, ARAcademyConnectionListener listener)
    {
        ARACADEMY_ERROR_ENUM error = ARACADEMY_OK;
        try
        {
            call(() -> signIn(login, password));
        }
        catch (ARAcademyException e)
        {
            error = e.getError();
        }
        if (listener != null)
        {
            listener.onConnectionResponse(error);
        }
        return error;
    }

    /** An empty field, an unknown login or a wrong password is refused, and the session is closed. */
    private Void signIn(String login, String password) throws Exception
    {
        username = null;
        if (login == null || login.isEmpty() || !ARAcademyStore.passwordMatches(store().account(login), login, password))
        {
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_AUTHENTICATION);
        }
        username = login;
        return null;
    }

    public boolean isConnected()
    {
        return username != null;
    }

    public String GetUserName()
    {
        String name = username;
        if (name == null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_MANAGER_AUTHENTICATION);
        }
        return name;
    }

    public void disconnect()
    {
        username = null;
    }

    /** The signed-in user's account; refused when nobody is signed in or the account is gone. */
    private JSONObject me() throws Exception
    {
        JSONObject account = store().account(username);
        if (account == null)
        {
            throw new ARAcademyException((username == null) ? ARACADEMY_ERROR_MANAGER_AUTHENTICATION : ARACADEMY_ERROR_REQUEST_AUTHENTICATION);
        }
        return account;
    }

    /* ---------------------------------------------------------------- accounts */

    public int asyncAnonymousCreationProfile(final ARAcademyAnonymousProfile model, final ARAcademyAnonymousCreationProfileListener listener)
    {
        return submit(() -> {
            JSONObject users = store().users();
            ARAcademyErrors errors = new ARAcademyErrors();
            errors.username = empty(model.username) ? REQUIRED : users.has(model.username) ? USERNAME_TAKEN : null;
            errors.password = empty(model.password) ? REQUIRED : null;
            errors.email = emailError(users, model.email, null);
            refuseOn(model.errors = errors.isEmpty() ? null : errors);
            int lastId = 0;
            for (Iterator<String> it = users.keys(); it.hasNext(); )
            {
                lastId = Math.max(lastId, users.getJSONObject(it.next()).getJSONObject("profile").getInt("id"));
            }
            ARAcademyProfile profile = new ARAcademyProfile();
            profile.id = lastId + 1;
            profile.user = new ARAcademyUser();
            profile.user.username = model.username;
            profile.user.email = model.email;
            store().putAccount(model.username, new JSONObject().put("password", ARAcademyStore.hash(model.username, model.password))
                    .put("emailAcademy", model.emailAcademy).put("profile", profile.toJson()).put("drones", new JSONArray()));
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAnonymousCreationProfileResponse(e, model);
        });
    }

    /** Sets a new password on the account of the email and mails it (the mail is kept in the outbox). */
    public int asyncPostResetPassword(final ARAcademyResetPassword model, final ARAcademyPostResetPasswordListener listener)
    {
        return submit(() -> {
            ARAcademyErrors errors = new ARAcademyErrors();
            errors.email = empty(model.email) ? REQUIRED : null;
            refuseOn(model.errors = errors.isEmpty() ? null : errors);
            JSONObject users = store().users();
            String name = userOfEmail(users, model.email);
            if (name == null)
            {
                throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
            }
            String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
            users.getJSONObject(name).put("password", ARAcademyStore.hash(name, password));
            store().saveUsers(users);
            store().mail(model.email, "Your new password", "Username: " + name + "\nPassword: " + password);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onPostResetPasswordResponse(e, model);
        });
    }

    public int asyncAuthGetProfile(final ARAcademyAuthGetProfileListener listener)
    {
        return submit(() -> profileOf(me()), (e, r) -> {
            if (listener != null) listener.onAuthGetProfileResponse(e, r);
        });
    }

    private static ARAcademyProfile profileOf(JSONObject account) throws Exception
    {
        return new ARAcademyProfile().read(account.getJSONObject("profile"));
    }

    /**
     * Writes what changed from originProfile to profile (all of it without originProfile), so what
     * changed meanwhile elsewhere is kept. The id, the account and the avatar have calls of their own.
     */
    public int asyncAuthSetProfile(final ARAcademyProfile profile, final ARAcademyProfile originProfile, final ARAcademyAuthSetProfileListener listener)
    {
        return submit(() -> {
            JSONObject account = me();
            JSONObject stored = account.getJSONObject("profile");
            JSONObject now = profile.toJson();
            JSONObject before = (originProfile == null) ? new JSONObject() : originProfile.toJson();
            Set<String> keys = new HashSet<>();
            for (Iterator<String> it = now.keys(); it.hasNext(); ) keys.add(it.next());
            for (Iterator<String> it = before.keys(); it.hasNext(); ) keys.add(it.next());
            keys.removeAll(Arrays.asList("id", "user", "avatar"));
            for (String key : keys)
            {
                Object value = now.opt(key);
                if (originProfile == null || !String.valueOf(value).equals(String.valueOf(before.opt(key))))
                {
                    stored.putOpt(key, value);
                    if (value == null) stored.remove(key);
                }
            }
            store().putAccount(username, account);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthSetProfileResponse(e);
        });
    }

    public int asyncAuthUpdateEmail(final ARAcademyEmail model, final ARAcademyAuthUpdateEmailListener listener)
    {
        return submit(() -> {
            JSONObject account = me();
            ARAcademyErrors errors = new ARAcademyErrors();
            errors.email = emailError(store().users(), model.email, username);
            refuseOn(model.errors = errors.isEmpty() ? null : errors);
            account.getJSONObject("profile").getJSONObject("user").put("email", model.email);
            store().putAccount(username, account);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthUpdateEmailResponse(e, model);
        });
    }

    /** Copies the picture into the store's media and makes it the profile's avatar. */
    public int asyncAuthUpdateAvatar(final String picturePath, final ARAcademyAuthUpdateAvatarListener listener)
    {
        return submit(() -> {
            JSONObject account = me();
            File picture = new File(picturePath == null ? "" : picturePath);
            if (!picture.isFile())
            {
                throw new ARAcademyException(ARACADEMY_ERROR_BAD_PARAMETER);
            }
            JSONObject profile = account.getJSONObject("profile");
            String name = "avatar_" + profile.getInt("id") + "_" + System.currentTimeMillis() + picture.getName().replaceFirst("^[^.]*", "");
            store().replaceMedia(picture, name, profile.optString("avatar"));
            profile.put("avatar", name);
            store().putAccount(username, account);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthUpdateAvatarResponse(e);
        });
    }

    /** Deletes the signed-in account with its runs, and closes the session. */
    public int asyncAuthDeleteProfile(final ARAcademyProfile profile, final ARAcademyAuthDeleteProfileListener listener)
    {
        return submit(() -> {
            me();
            for (JSONObject file : store().runs())
            {
                JSONObject run = file.getJSONObject("run");
                if (username.equals(run.optString("user")))
                {
                    store().deleteRun(run.getInt("id"));
                }
            }
            JSONObject users = store().users();
            users.remove(username);
            store().saveUsers(users);
            username = null;
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthDeleteProfileResponse(e);
        });
    }

    public int asyncAuthGetPilot(final int profileId, final ARAcademyAuthGetPilotListener listener)
    {
        return submit(() -> {
            me();
            JSONObject users = store().users();
            for (Iterator<String> it = users.keys(); it.hasNext(); )
            {
                String name = it.next();
                if (users.getJSONObject(name).getJSONObject("profile").getInt("id") == profileId)
                {
                    return pilot(name);
                }
            }
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetPilotResponse(e, r);
        });
    }

    public int asyncAuthGetPilotByUsername(final String name, final ARAcademyAuthGetPilotByUsernameListener listener)
    {
        return submit(() -> {
            me();
            return pilot(name);
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetPilotByUsernameResponse(e, r);
        });
    }

    public ARAcademyPilot syncAuthGetPilotByUsername(final String name, ARAcademyAuthGetPilotByUsernameListener listener)
    {
        ARAcademyPilot pilot = null;
        ARACADEMY_ERROR_ENUM error = ARACADEMY_OK;
        try
        {
            pilot = call(() -> {
                me();
                return pilot(name);
            });
        }
        catch (ARAcademyException e)
        {
            error = e.getError();
        }
        if (listener != null)
        {
            listener.onAuthGetPilotByUsernameResponse(error, pilot);
        }
        if (error != ARACADEMY_OK)
        {
            throw new ARAcademyException(error);
        }
        return pilot;
    }

    /** The public profile of a user, with statistics over all of the user's runs and drones. */
    private ARAcademyPilot pilot(String name) throws Exception
    {
        JSONObject account = store().account(name);
        if (account == null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
        }
        ARAcademyPilot pilot = new ARAcademyPilot();
        pilot.profile = new ARAcademyPilotDetails().read(account.getJSONObject("profile"));
        pilot.statistics = new ARAcademyPilotStatistics();
        for (ARAcademyRun run : runs(name, false))
        {
            pilot.statistics.countRuns++;
            pilot.statistics.countCrash += run.crash;
            pilot.statistics.timeTotal += run.totalRunTime;
        }
        pilot.statistics.countDrones = account.getJSONArray("drones").length();
        return pilot;
    }

    public int asyncGetAllCountry(final ARAcademyGetAllCountryListener listener)
    {
        return submit(() -> {
            ArrayList<ARAcademyCountry> countries = new ArrayList<>();
            for (String iso : Locale.getISOCountries())
            {
                countries.add(new ARAcademyCountry(iso, new Locale("", iso).getDisplayCountry(Locale.ENGLISH)));
            }
            Collections.sort(countries, (a, b) -> a.printableName.compareTo(b.printableName));
            countries.add(new ARAcademyCountry("ZZ", "Unknown Country"));
            return countries;
        }, (e, r) -> {
            if (listener != null) listener.onGetAllCountryResponse(e, r);
        });
    }

    private static boolean empty(String s)
    {
        return s == null || s.trim().isEmpty();
    }

    private static void refuseOn(ARAcademyErrors errors)
    {
        if (errors != null)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_PRECONDITION_FAILED);
        }
    }

    /** Why this email can't be an account's (used by another user than owner), or null. */
    private static String emailError(JSONObject users, String email, String owner) throws Exception
    {
        String user = empty(email) ? null : userOfEmail(users, email);
        return empty(email) ? REQUIRED : !Patterns.EMAIL_ADDRESS.matcher(email).matches() ? EMAIL_MALFORMED
                : (user != null && !user.equals(owner)) ? EMAIL_USED : null;
    }

    private static String userOfEmail(JSONObject users, String email) throws Exception
    {
        for (Iterator<String> it = users.keys(); it.hasNext(); )
        {
            String name = it.next();
            if (email.trim().equalsIgnoreCase(users.getJSONObject(name).getJSONObject("profile").getJSONObject("user").optString("email")))
            {
                return name;
            }
        }
        return null;
    }

    /* ---------------------------------------------------------------- drones */

    public int asyncAuthGetListDrones(final ARAcademyAuthGetListDronesListener listener)
    {
        return submit(() -> {
            JSONArray drones = me().getJSONArray("drones");
            ArrayList<ARAcademyDrone> list = new ArrayList<>();
            for (int i = 0; i < drones.length(); i++)
            {
                list.add(withTotals(new ARAcademyDrone().read(drones.getJSONObject(i))));
            }
            return list;
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetListDronesResponse(e, r);
        });
    }

    /** Registers the drone, or replaces the one of the same serial. */
    public int asyncAuthAddDrone(final ARAcademyDrone drone, final ARAcademyAuthAddDroneListener listener)
    {
        return submit(() -> {
            if (drone == null || empty(drone.serial))
            {
                throw new ARAcademyException(ARACADEMY_ERROR_BAD_PARAMETER);
            }
            JSONObject account = me();
            JSONArray drones = account.getJSONArray("drones");
            drones.put(indexOfDrone(drones, drone.serial, true), drone.toJson());
            store().putAccount(username, account);
            return withTotals((ARAcademyDrone) drone.clone());
        }, (e, r) -> {
            if (listener != null) listener.onAuthAddDroneResponse(e, r);
        });
    }

    public int asyncAuthRenameDrone(final String serial, final ARAcademyDrone drone, final ARAcademyAuthRenameDroneListener listener)
    {
        return submit(() -> {
            JSONObject account = me();
            JSONArray drones = account.getJSONArray("drones");
            drones.getJSONObject(indexOfDrone(drones, serial, false)).put("nickname", drone.nickname).put("optin", drone.optin);
            store().putAccount(username, account);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthRenameDroneResponse(e);
        });
    }

    public int asyncAuthDeleteDrone(final String serial, final ARAcademyDrone drone, final ARAcademyAuthDeleteDroneListener listener)
    {
        return submit(() -> {
            JSONObject account = me();
            JSONArray drones = account.getJSONArray("drones");
            drones.remove(indexOfDrone(drones, serial, false));
            store().putAccount(username, account);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthDeleteDroneResponse(e);
        });
    }

    /** Index of the drone of this serial; refused when there is none, unless orAppend (the end then). */
    private static int indexOfDrone(JSONArray drones, String serial, boolean orAppend) throws Exception
    {
        for (int i = 0; i < drones.length(); i++)
        {
            if (drones.getJSONObject(i).optString("serial").equals(serial))
            {
                return i;
            }
        }
        if (!orAppend)
        {
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
        }
        return drones.length();
    }

    /** Counts the signed-in user's runs made with this drone and their time. */
    private ARAcademyDrone withTotals(ARAcademyDrone drone) throws Exception
    {
        for (JSONObject file : store().runs())
        {
            JSONObject run = file.getJSONObject("run");
            if (username.equals(run.optString("user")) && drone.serial != null && drone.serial.equals(file.optString("serial")))
            {
                drone.totalRuns++;
                drone.totalRunsTime += run.optInt("totalRunTime");
            }
        }
        return drone;
    }

    /* ---------------------------------------------------------------- runs */

    /** The user's runs (everybody's when name is null), only the visible ones if asked, newest first. */
    private ArrayList<ARAcademyRun> runs(String name, boolean visibleOnly) throws Exception
    {
        JSONObject users = store().users();
        ArrayList<ARAcademyRun> runs = new ArrayList<>();
        for (JSONObject file : store().runs())
        {
            ARAcademyRun run = toRun(file, users);
            if ((name == null || name.equals(run.user)) && (run.visible || !visibleOnly))
            {
                runs.add(run);
            }
        }
        Collections.sort(runs, (a, b) -> String.valueOf(b.date).compareTo(String.valueOf(a.date)));
        return runs;
    }

    /** The run of a stored file, with its owner's current avatar. */
    private static ARAcademyRun toRun(JSONObject file, JSONObject users) throws Exception
    {
        ARAcademyRun run = new ARAcademyRun(file.getJSONObject("run"));
        JSONObject owner = users.optJSONObject(String.valueOf(run.user));
        run.avatar = (owner == null) ? null : owner.getJSONObject("profile").optString("avatar", null);
        return run;
    }

    /** The stored file of one of the signed-in user's runs; refused for another user's run. */
    private JSONObject myRunFile(int runId) throws Exception
    {
        me();
        JSONObject file = store().run(runId);
        if (file == null || !username.equals(file.getJSONObject("run").optString("user")))
        {
            throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
        }
        return file;
    }

    /**
     * Runs dated from startDate to endDate (yyyyMMdd, null for no bound), of the products named in
     * productFilter ("&product_id=N..."; empty for all) and with the media of mediaFilter ("photo",
     * "video", "gps"; anything else for all).
     */
    private static ArrayList<ARAcademyRun> select(List<ARAcademyRun> runs, String startDate, String endDate, String productFilter, String mediaFilter)
    {
        Set<Integer> products = new HashSet<>();
        Matcher matcher = PRODUCT_ID.matcher(productFilter == null ? "" : productFilter);
        while (matcher.find())
        {
            products.add(Integer.parseInt(matcher.group(1)));
        }
        ArrayList<ARAcademyRun> selected = new ArrayList<>();
        for (ARAcademyRun run : runs)
        {
            String day = String.valueOf(run.date).substring(0, Math.min(8, String.valueOf(run.date).length()));
            boolean media = "photo".equals(mediaFilter) ? !run.captures.isEmpty() : "video".equals(mediaFilter) ? !run.videos.isEmpty()
                    : !"gps".equals(mediaFilter) || run.gpsAvailable;
            if ((startDate == null || day.compareTo(startDate) >= 0) && (endDate == null || day.compareTo(endDate) <= 0)
                    && (products.isEmpty() || products.contains(run.productId)) && media)
            {
                selected.add(run);
            }
        }
        return selected;
    }

    /** Page number page (from 0) of count runs. */
    private static ArrayList<ARAcademyRun> page(ArrayList<ARAcademyRun> runs, int page, int count)
    {
        int from = (int) Math.min(runs.size(), Math.max(0L, (long) page * count));
        return new ArrayList<>(runs.subList(from, (int) Math.min(runs.size(), (long) from + Math.max(0, count))));
    }

    /** The map cell of a position at a zoom: cells are 360 / 2^zoom degrees wide; "zoom/x/y". */
    private static String cell(int zoom, double latitude, double longitude)
    {
        double size = 360.0 / (1 << Math.max(0, Math.min(zoom, 24)));
        return zoom + "/" + (int) Math.floor((longitude + 180) / size) + "/" + (int) Math.floor((latitude + 90) / size);
    }

    private static boolean located(ARAcademyRun run)
    {
        return Math.abs(run.gpsLatitude) <= 90 && Math.abs(run.gpsLongitude) <= 180;
    }

    public int asyncAuthGetRuns(final ARAcademyAuthGetRunsListener listener)
    {
        return submit(() -> {
            me();
            return runs(username, false);
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetRunsResponse(e, r);
        });
    }

    /** The visible runs of the user of this name (case aside). */
    public int asyncGetRuns(final String name, final ARAcademyGetRunsListener listener)
    {
        return submit(() -> {
            ArrayList<ARAcademyRun> runs = new ArrayList<>();
            for (ARAcademyRun run : runs(null, true))
            {
                if (run.user != null && run.user.equalsIgnoreCase(name))
                {
                    runs.add(run);
                }
            }
            return runs;
        }, (e, r) -> {
            if (listener != null) listener.onGetRunsResponse(e, r);
        });
    }

    public int asyncAuthGetRunsInterval(final String startDate, final String endDate, final int page, final int count, final String productFilter, final ARAcademyAuthGetRunsIntervalListener listener)
    {
        return submit(() -> {
            me();
            return page(select(runs(username, false), startDate, endDate, productFilter, null), page, count);
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetRunsIntervalResponse(e, r);
        });
    }

    public int asyncAuthGetRun(final int runId, final ARAcademyAuthGetRunListener listener)
    {
        return submit(() -> toRun(myRunFile(runId), store().users()), (e, r) -> {
            if (listener != null) listener.onAuthGetRunResponse(e, r);
        });
    }

    /** The recorded flight of one of the user's runs or of a visible run. */
    public int asyncAuthGetRunDetails(final int runId, final ARAcademyAuthGetRunDetailsListener listener)
    {
        return submit(() -> {
            me();
            JSONObject file = store().run(runId);
            JSONObject run = (file == null) ? null : file.getJSONObject("run");
            if (run == null || !(run.optBoolean("visible") || username.equals(run.optString("user"))))
            {
                throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
            }
            return new ARAcademyRunDetails().<ARAcademyRunDetails>read(file.optJSONObject("details") == null ? new JSONObject() : file.getJSONObject("details"));
        }, (e, r) -> {
            if (listener != null) listener.onAuthGetRunDetailsResponse(e, r);
        });
    }

    public int asyncAuthDeleteRun(final int runId, final ARAcademyRun run, final ARAcademyAuthDeleteRunListener listener)
    {
        return submit(() -> {
            myRunFile(runId);
            store().deleteRun(runId);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthDeleteRunResponse(e);
        });
    }

    public int asyncAuthPostRunsGradeVisible(final int runId, final ARAcademyRunGradeVisible gradeVisible, final ARAcademyAuthPostRunsGradeVisibleListener listener)
    {
        return submit(() -> {
            JSONObject file = myRunFile(runId);
            file.getJSONObject("run").put("grade", gradeVisible.grade).put("visible", gradeVisible.visible);
            store().saveRun(file);
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthPostRunsGradeVisibleResponse(e);
        });
    }

    /** Mails the run to the user's email (the mail is kept in the store's outbox). */
    public int asyncAuthPostRunToEmail(final int runId, final ARAcademyRun run, final ARAcademyAuthPostRunToEmailListener listener)
    {
        return submit(() -> {
            JSONObject file = myRunFile(runId);
            String email = me().getJSONObject("profile").getJSONObject("user").optString("email");
            store().mail(email, "Your run of " + file.getJSONObject("run").optString("date"), file.getJSONObject("run").toString(2));
            return null;
        }, (e, r) -> {
            if (listener != null) listener.onAuthPostRunToEmailResponse(e);
        });
    }

    public int asyncAuthPostRunPhoto(final String runUuid, final ARAcademyRunMedia newMedia, final ARAcademyRunMedia oldMedia, final ARAcademyAuthPostRunPhotoListener listener)
    {
        return submit(() -> postMedia(runUuid, newMedia, oldMedia, "captures"), (e, r) -> {
            if (listener != null) listener.onAuthPostRunPhotoResponse(e);
        });
    }

    public int asyncAuthPostRunVideo(final String runUuid, final ARAcademyRunMedia newMedia, final ARAcademyRunMedia oldMedia, final ARAcademyAuthPostRunVideoListener listener)
    {
        return submit(() -> postMedia(runUuid, newMedia, oldMedia, "videos"), (e, r) -> {
            if (listener != null) listener.onAuthPostRunVideoResponse(e);
        });
    }

    /** Adds a media link to the user's run of this uuid, dropping the one of oldMedia's url. */
    private Void postMedia(String runUuid, ARAcademyRunMedia newMedia, ARAcademyRunMedia oldMedia, String key) throws Exception
    {
        me();
        for (JSONObject file : store().runs())
        {
            JSONObject run = file.getJSONObject("run");
            if (username.equals(run.optString("user")) && run.optString("uuid").equals(runUuid))
            {
                JSONArray old = run.optJSONArray(key), media = new JSONArray();
                for (int i = 0; old != null && i < old.length(); i++)
                {
                    if (oldMedia == null || oldMedia.url == null || !oldMedia.url.equals(old.getJSONObject(i).optString("url")))
                    {
                        media.put(old.get(i));
                    }
                }
                if (newMedia != null && newMedia.url != null)
                {
                    media.put(newMedia.toJson());
                }
                run.put(key, media);
                store().saveRun(file);
                return null;
            }
        }
        throw new ARAcademyException(ARACADEMY_ERROR_REQUEST_NOT_FOUND);
    }

    /** Clusters of the visible runs with a position inside the area, one per map cell at this zoom. */
    public int asyncGetRunsClusters(final double north, final double west, final double south, final double east, final int zoom, final ARAcademyGetRunsClustersListener listener)
    {
        return submit(() -> {
            Map<String, ARAcademyRunsCluster> cells = new LinkedHashMap<>();
            for (ARAcademyRun run : runs(null, true))
            {
                double lat = run.gpsLatitude, lon = run.gpsLongitude;
                if (located(run) && lat <= north && lat >= south && lon >= west && lon <= east)
                {
                    String index = cell(zoom, lat, lon);
                    ARAcademyRunsCluster cluster = cells.get(index);
                    if (cluster == null)
                    {
                        cells.put(index, cluster = new ARAcademyRunsCluster());
                        cluster.index = index;
                    }
                    cluster.latitude = (cluster.latitude * cluster.count + lat) / (cluster.count + 1);
                    cluster.longitude = (cluster.longitude * cluster.count + lon) / (cluster.count + 1);
                    cluster.count++;
                    cluster.countPhoto += run.captures.isEmpty() ? 0 : 1;
                    cluster.countVideo += run.videos.isEmpty() ? 0 : 1;
                    cluster.countGps += run.gpsAvailable ? 1 : 0;
                    if (cluster.photoUrl == null && !run.captures.isEmpty())
                    {
                        cluster.photoUrl = run.captures.get(0).url;
                    }
                }
            }
            return new ArrayList<>(cells.values());
        }, (e, r) -> {
            if (listener != null) listener.onGetRunsClustersResponse(e, r);
        });
    }

    /** A page of the visible runs of a cluster's cell (index as given by asyncGetRunsClusters). */
    public int asyncGetRunsCluster(final String index, final int zoomRank, final int page, final int count, final String mediaFilter, final String productFilter, final ARAcademyGetRunsClusterListener listener)
    {
        return submit(() -> {
            if (index == null || !index.matches("\\d+/-?\\d+/-?\\d+"))
            {
                throw new ARAcademyException(ARACADEMY_ERROR_BAD_PARAMETER);
            }
            int zoom = Integer.parseInt(index.substring(0, index.indexOf('/')));
            ArrayList<ARAcademyRun> inCell = new ArrayList<>();
            for (ARAcademyRun run : runs(null, true))
            {
                if (located(run) && cell(zoom, run.gpsLatitude, run.gpsLongitude).equals(index))
                {
                    inCell.add(run);
                }
            }
            return page(select(inCell, null, null, productFilter, mediaFilter), page, count);
        }, (e, r) -> {
            if (listener != null) listener.onGetRunsClusterResponse(e, r);
        });
    }
}
