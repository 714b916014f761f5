// Stand-in for the server side of the academy service (the online service can't be had): its data is
// a folder of JSON files on this machine, <app files>/academy/service, or the folder named by the
// system property "arsdk.academy.store". users.json maps each username to its account (password
// hash, profile, drones); runs/<id>.json holds one run ("run", "serial", "details"); media/ holds the
// avatars; outbox/ keeps the mails the service would send. Callers hold LOCK around each change.
package com.renrinix.arsdk.aracademy;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ARAcademyStore
{
    static final String STORE_PROPERTY = "arsdk.academy.store";
    static final Object LOCK = new Object();

    private final File root;

    ARAcademyStore(File filesDir)
    {
        String path = System.getProperty(STORE_PROPERTY);
        root = (path != null && !path.isEmpty()) ? new File(path) : new File(new File(filesDir, "academy"), "service");
    }

    JSONObject users() throws IOException, JSONException
    {
        File file = new File(root, "users.json");
        return file.isFile() ? read(file) : new JSONObject();
    }

    void saveUsers(JSONObject users) throws IOException
    {
        write(new File(root, "users.json"), users.toString());
    }

    /** The account of this username, or null. */
    JSONObject account(String username) throws IOException, JSONException
    {
        return (username == null) ? null : users().optJSONObject(username);
    }

    void putAccount(String username, JSONObject account) throws IOException, JSONException
    {
        JSONObject users = users();
        users.put(username, account);
        saveUsers(users);
    }

    static String hash(String username, String password) throws Exception
    {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((username + "\n" + password).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest)
        {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static boolean passwordMatches(JSONObject account, String username, String password) throws Exception
    {
        return account != null && password != null && !password.isEmpty() && account.optString("password").equals(hash(username, password));
    }

    List<JSONObject> runs() throws IOException, JSONException
    {
        List<JSONObject> runs = new ArrayList<>();
        File[] files = new File(root, "runs").listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].getName().endsWith(".json"))
            {
                runs.add(read(files[i]));
            }
        }
        return runs;
    }

    /** The stored file of this run, or null. */
    JSONObject run(int id) throws IOException, JSONException
    {
        File file = new File(root, "runs" + File.separator + id + ".json");
        return file.isFile() ? read(file) : null;
    }

    void saveRun(JSONObject file) throws IOException, JSONException
    {
        write(new File(root, "runs" + File.separator + file.getJSONObject("run").getInt("id") + ".json"), file.toString());
    }

    void deleteRun(int id)
    {
        new File(root, "runs" + File.separator + id + ".json").delete();
    }

    /** Copies a picture into media/ under this name; an empty oldName or one not there is skipped. */
    void replaceMedia(File picture, String name, String oldName) throws IOException
    {
        File media = new File(root, "media");
        media.mkdirs();
        Files.copy(picture.toPath(), new File(media, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (oldName != null && !oldName.isEmpty() && !oldName.equals(name))
        {
            new File(media, oldName).delete();
        }
    }

    /** Keeps the mail the service would send in outbox/. */
    void mail(String to, String subject, String body) throws IOException, JSONException
    {
        JSONObject mail = new JSONObject().put("to", to).put("subject", subject).put("body", body);
        File outbox = new File(root, "outbox");
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date());
        File file = new File(outbox, stamp + ".json");
        for (int n = 1; file.exists(); n++)
        {
            file = new File(outbox, stamp + "-" + n + ".json");
        }
        write(file, mail.toString());
    }

    /**
     * Stores the run of an uploaded run file under this user and returns the stored file. The run
     * file is the JSON of an ARAcademyRun and of its ARAcademyRunDetails in one object (keys named
     * as their fields, "detailsData" the samples) plus "serial", the drone's serial; what it leaves
     * out is taken from the file: the product from a name starting with its 4 hex digits, the uuid
     * from the name, the date from the file's time, durations from the last sample, the position from
     * the first GPS sample. A file that is not JSON gives a run without samples. Uploading a run
     * again (same uuid) updates it and keeps its id, grade, visibility and media.
     */
    JSONObject importRun(String username, File runFile) throws IOException, JSONException
    {
        JSONObject in;
        try
        {
            in = new JSONObject(new String(Files.readAllBytes(runFile.toPath()), StandardCharsets.UTF_8));
        }
        catch (JSONException e)
        {
            in = new JSONObject();
        }
        ARAcademyRun run = new ARAcademyRun(in);
        ARAcademyRunDetails details = new ARAcademyRunDetails().read(in);
        String name = runFile.getName().replaceFirst("\\.pud$", "");
        if (run.productId == 0 && name.matches("[0-9a-fA-F]{4}.*"))
        {
            run.productId = Integer.parseInt(name.substring(0, 4), 16);
        }
        details.productId = run.productId;
        run.uuid = (run.uuid == null) ? name : run.uuid;
        run.date = (run.date == null) ? new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(runFile.lastModified())) : run.date;
        List<ARAcademyRunDetailData> samples = details.detailsData;
        if (run.totalRunTime == 0 && !samples.isEmpty())
        {
            run.totalRunTime = samples.get(samples.size() - 1).time;
        }
        run.runTime = (run.runTime == 0) ? run.totalRunTime : run.runTime;
        for (ARAcademyRunDetailData sample : samples)
        {
            double lat = sample.productGpsLatitude, lon = sample.productGpsLongitude;
            if (!run.gpsAvailable && lat != 0 && lon != 0 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180)
            {
                run.gpsAvailable = true;
                run.gpsLatitude = lat;
                run.gpsLongitude = lon;
            }
        }
        run.user = username;
        run.avatar = null;
        run.grade = 0;
        run.visible = account(username).getJSONObject("profile").optBoolean("runVisibility", true);
        run.id = 0;
        int lastId = 0;
        for (JSONObject file : runs())
        {
            ARAcademyRun old = new ARAcademyRun(file.getJSONObject("run"));
            lastId = Math.max(lastId, old.id);
            if (username.equals(old.user) && run.uuid.equals(old.uuid))
            {
                run.id = old.id;
                run.grade = old.grade;
                run.visible = old.visible;
                run.captures = old.captures;
                run.videos = old.videos;
            }
        }
        run.id = (run.id == 0) ? lastId + 1 : run.id;
        JSONObject file = new JSONObject().put("run", run.toJson()).put("serial", in.optString("serial", "")).put("details", details.toJson());
        saveRun(file);
        return file;
    }

    private static JSONObject read(File file) throws IOException, JSONException
    {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Writes through a temporary file, so a reader never sees half a file. */
    private static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
